/*
 * Drives an interactive Swing simulator that steps a system of processes through states with
 * clocks and delays, keeping a trace of states and transition records. A user action either
 * selects a trace entry or fires the chosen transition; both hand a state, edges and time to the
 * SuccessorUpdateThread, whose answer comes back through onSuccessor. onSuccessor stores the new
 * state, extends the trace and reloads the choice model. It then sets the doUpdate flags and calls
 * scheduleUpdate, which queues one ResetSimulationRunnable on the event queue until setUpdating
 * clears the updating guard; the static update method applies whichever flags are set. An
 * AnimationThread holds at most one pending runnable, either trace playback or random stepping,
 * and most controls are disabled while one is pending. Static accessors at the end expose private
 * state and methods to code that receives the simulator as an argument.
 */
package com.talvitec.gui.simulator.concrete;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.concrete.ConcreteState;
import com.talvitec.model.system.concrete.ConcreteSuccessor;
import com.talvitec.model.system.concrete.ConcreteTransition;
import com.talvitec.model.system.concrete.ConcreteTransitionRecord;
import com.talvitec.model.system.concrete.Limit;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.simulator.AnimationThread;
import app.simulator.ChoiceListener;
import app.simulator.ChoiceView;
import app.simulator.ChoiceViewModel;
import app.simulator.CornerComponent;
import app.simulator.CoverageRegistry;
import app.simulator.DoubleClickTransitionListener;
import app.simulator.FirstAction;
import app.simulator.GanttPane;
import app.simulator.GanttRenderer;
import app.simulator.GanttViewModel;
import app.simulator.GanttZoomFitAction;
import app.simulator.GanttZoomInAction;
import app.simulator.GanttZoomModel;
import app.simulator.GanttZoomOutAction;
import app.simulator.GanttZoomer;
import app.simulator.InitialStateQuery;
import app.simulator.LastAction;
import app.simulator.PanelFlowLayout;
import app.simulator.MscPanel;
import app.simulator.ForwardAction;
import app.simulator.BackwardAction;
import app.simulator.ProcessPanel;
import app.simulator.ToggleSecondaryAction;
import app.simulator.ResetSimulationRunnable;
import app.simulator.ResetTimeAction;
import app.simulator.SimulateTraceRunnable;
import app.simulator.SimulatorObserver;
import app.simulator.AbstractSimulator;
import app.simulator.StepAction;
import app.simulator.StepIfSelectedRunnable;
import app.simulator.StrategiesQuery;
import app.simulator.StrategyChosenAction;
import app.simulator.SuccessorUpdateThread;
import app.simulator.SystemHolder;
import app.simulator.TimeSpinnerModel;
import app.simulator.ToggleAction;
import app.simulator.TraceCellRenderer;
import app.simulator.TraceModel;
import app.simulator.CheckListDialog;
import app.simulator.XmlViewLoader;

public final class ConcreteSimulator extends AbstractSimulator
  implements ListDataListener, ListSelectionListener, ChoiceListener
{
  /**
   * States and transition records share one list: the entry before a transition index is a state,
   * which timeWithOffset and valueChanged rely on when they step one index back or forward.
   */
  private TraceModel traceModel;
  /**
   * Successor state currently shown; null while no trace entry is selected (see valueChanged), and
   * fireTransition refuses to run in that case.
   */
  private ConcreteState currentState;

  private final BigDecimal spinnerStepSize = new BigDecimal("0.100000");

  private JSpinner currentTimeSpinner;
  private JSpinner delaySpinner;
  private TimeSpinnerModel currentTimeModel, delayModel;
  private JScrollPane choicePane;
  private JScrollPane processScrollPane;
  private JComboBox strategyCombo;

  private ChoiceView choiceView;
  private ChoiceViewModel choiceViewModel;

  /**
   * One flag per variable followed by one per clock, handed to variableTree and the visibility
   * dialog; null after reset until rebuildProcessPanels sizes it again.
   */
  private boolean[] visible;

  /** The Gantt pane */
  public GanttPane ganttPane;
  public GanttViewModel ganttViewModel;

  /**
   * Set whenever a transition is fired, a trace is loaded or a fresh Gantt model is installed;
   * read and cleared only through the static accessors.
   */
  private boolean ganttATransitionWasFired = true;
  /**
   * Dirty flags consumed by update(): each section of update runs only while its flag is set and
   * clears it afterwards.
   */
  private boolean doUpdateLocations = false;
  private boolean doUpdateVariables = false;
  private boolean doUpdateEdges = false;
  private boolean doUpdateActions = false;
  /**
   * While true, a selection change copies the delay stored in the neighbouring transition record
   * into the choice model; nothing in this class sets it false.
   */
  private boolean doUpdateDelay = true;
  /**
   * Margin used by stepRandom to move strict bounds inward, e.g. a strict lower bound of 2 becomes
   * 2.001 before a delay is drawn.
   */
  public static BigDecimal EPSILON = new BigDecimal("0.001");
  /**
   * Guard that coalesces scheduleUpdate calls: after one runnable is queued, further calls return
   * at once until setUpdating(simulator, false) resets it.
   */
  private boolean updating = false;
  /**
   * Gates the action-enabling part of update; set by loadTrace or setUpdated, so controls stay in
   * their disabled start state until then.
   */
  private boolean updated = false;

  private final SuccessorUpdateThread updater;
  private final AnimationThread simulationThread;

  private final CoverageRegistry covRegistry = new CoverageRegistry();

  // - BEGIN AbstractActions
  private final Runnable simulateTraceRunnable =
    new SimulateTraceRunnable(this);
  private final Runnable simulateRandomRunnable =
    new StepIfSelectedRunnable(this);

  public AbstractAction resetDelayAction = new ResetTimeAction(this);

  public AbstractAction toggleAutomaticTimeAction = new ToggleAction(this);
  public AbstractAction fireTransitionAction = new StepAction(this);
  public AbstractAction randomAction = new ToggleSecondaryAction(this);
  public AbstractAction nextAction = new ForwardAction(this);
  public AbstractAction prevAction = new BackwardAction(this);
  public AbstractAction firstAction = new FirstAction(this);
  public AbstractAction lastAction = new LastAction(this);
  public AbstractAction ganttZoomInAction = new GanttZoomInAction(this);
  public AbstractAction ganttZoomOutAction = new GanttZoomOutAction(this);
  // Zoom to fit
  public AbstractAction ganttZoomFitAction = new GanttZoomFitAction(this);

  public AbstractAction strategyChosenAction = new StrategyChosenAction(this);
  private String lastStrategy = "";
  // - END AbstractActions

  private boolean doNotShowErrorNextTime = false;

  // Zooms and visibility saved on hide, restored when the panels are rebuilt
  double[] oldZooms = null;
  boolean[] oldVisible = null;


  /**
   * Builds the models first, then loads the widget layout from XML; the widget fields used after
   * the load (scroll panes, combo, spinners, Gantt pane) are not assigned earlier in this class,
   * so that order must be kept.
   */
  public ConcreteSimulator(SystemInspector inspector, SystemHolder sh)
  {
    super(inspector, sh);

    ganttViewModel = new GanttViewModel();

    simulationThread = new AnimationThread(this);
    updater = new SuccessorUpdateThread(this);

    ChoiceViewModel newChoiceViewModel = new ChoiceViewModel();
    if (choiceViewModel != null) {
      this.choiceViewModel.listeners.remove(ChoiceListener.class, this);
    }
    choiceViewModel = newChoiceViewModel;
    // Registers for choiceChanged, so a delay picked in the choice view refreshes the spinners,
    // the Gantt time and the actions.
    choiceViewModel.addListener(this);

    TraceModel newTraceModel = new TraceModel();
    if (traceModel != null) {
      traceModel.removeListDataListener(this);
    }
    traceModel = newTraceModel;
    // Listening to the trace lets intervalAdded select each newly appended entry and
    // intervalRemoved drop a selection that vanished.
    traceModel.addListDataListener(this);

    ActionMap actionMap = getActionMap();
    actionMap.put("step",   fireTransitionAction);
    actionMap.put("prev",   prevAction);
    actionMap.put("next",   nextAction);
    actionMap.put("first",  firstAction);
    actionMap.put("last",   lastAction);
    actionMap.put("play",   toggleAutomaticTimeAction);
    actionMap.put("random", randomAction);

    /* We want to act on key events even if the focus is not in the simulator. */
    final int cond = JComponent.WHEN_IN_FOCUSED_WINDOW;

    // Each keystroke names an ActionMap entry set above, e.g. pressing A anywhere in the window
    // runs nextAction.
    InputMap m = getInputMap(cond);
    m.put(KeyStroke.getKeyStroke("Q"),     "prev");
    m.put(KeyStroke.getKeyStroke("A"),     "next");
    m.put(KeyStroke.getKeyStroke("P"),     "play");
    m.put(KeyStroke.getKeyStroke("R"),     "random");
    m.put(KeyStroke.getKeyStroke("F"),     "first");
    m.put(KeyStroke.getKeyStroke("L"),     "last");
    m.put(KeyStroke.getKeyStroke("ENTER"), "step");

    /*
     ** load the view from the xml files
     */
    XmlViewLoader xmlViewLoader = new XmlViewLoader(this);
    xmlViewLoader.insert("xml/Simulator2.xml", this);

    processScrollPane.getViewport()
      .putClientProperty("EnableWindowBlit", Boolean.TRUE);
    processScrollPane.getVerticalScrollBar().setUnitIncrement(GRIDMIN);
    processScrollPane.getHorizontalScrollBar().setUnitIncrement(GRIDMIN);
    // The empty item matches the initial lastStrategy of "", so picking it does not trigger a new
    // initial-state query.
    strategyCombo.addItem("");
    mainArea.setBackground(PROCESS_FILL_COL);
    mainArea.setLayout(new PanelFlowLayout(0, 5, 5));


    /* Slider */
    Dictionary labels = new Hashtable();

    // Label keys are slider values: the fast label sits at 10 and the slow one at 100.
    labels.put(10, new JLabel(locale.getString("s_slider_fast"),
                              JLabel.RIGHT));
    labels.put(100, new JLabel(locale.getString("s_slider_slow"),
                               JLabel.LEFT));
    slider.setLabelTable(labels);

    final TraceCellRenderer r = new TraceCellRenderer(this);
    traceList.setCellRenderer(r);
    // A fixed row height taken from the renderer spares the list from measuring every row.
    traceList.setFixedCellHeight(r.getPreferredSize().height);
    traceList.setModel(traceModel);
    traceList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
    traceList.setFont(traceList.getFont().deriveFont(Font.PLAIN));

    choiceView = new ChoiceView(choiceViewModel);
    choiceView.addMouseListener(new DoubleClickTransitionListener(this));

    choicePane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    choicePane.setViewportView(choiceView);

    /* Gantt chart */
    final GanttPane gantt = ganttPane;
    gantt.renderer = new GanttRenderer(ganttViewModel, gantt);
    gantt.zoomer = new GanttZoomer(ganttViewModel, gantt);
    gantt.zoomModel = new GanttZoomModel(ganttViewModel, gantt);
    gantt.zoomer.setZoom(gantt.zoomModel.zoom.doubleValue());
    gantt.setEnabled(true);
    gantt.setVisible(true);
    gantt.setAutoscrolls(true);
    gantt.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
    gantt.getViewport().setAutoscrolls(true);
    gantt.getVerticalScrollBar().setUnitIncrement(20);
    gantt.setCorner("UPPER_LEFT_CORNER", new CornerComponent());

    // Sharing the trace model and the trace list's selection model keeps the message-sequence
    // chart in step with the list selection.
    msc =
      new MscPanel(talvitecSystem, traceModel, traceList.getSelectionModel(), Main.mainOptions.fontScale);
    final JSplitPane s = (JSplitPane)xmlViewLoader.find("mainSplit");
    s.setRightComponent(msc);
    msc.setComponentPopupMenu((JPopupMenu)xmlViewLoader.render("xml/MSCPopupMenu.xml"));

    // delayModel backs the delay spinner and currentTimeModel the absolute-time spinner; both are
    // refreshed with fireStateChanged when the selection or the choice changes.
    delayModel = new TimeSpinnerModel(this, 0);
    currentTimeModel = new TimeSpinnerModel(this, 1);
    delaySpinner.setModel(delayModel);
    currentTimeSpinner.setModel(currentTimeModel);

    // Every control starts disabled; update() re-enables them once updated and doUpdateActions are
    // both set.
    choiceView.setEnabled(false);
    resetDelayAction.setEnabled(false);
    toggleAutomaticTimeAction.setEnabled(false);
    fireTransitionAction.setEnabled(false);
    randomAction.setEnabled(false);
    nextAction.setEnabled(false);
    prevAction.setEnabled(false);
    firstAction.setEnabled(false);
    lastAction.setEnabled(false);
    delaySpinner.setEnabled(false);
    currentTimeSpinner.setEnabled(false);
    talvitecSystem.addObserver(new SimulatorObserver(this));
    traceList.addListSelectionListener(this);
    // The animation thread is told of slider changes, since the slider sets the animation pace
    // between its fast and slow ends.
    slider.addChangeListener(simulationThread);

    variableTree.setFont(variableTree.getFont().deriveFont(Font.PLAIN));
  }

  @Override
  public final String getTabName()
  {
    return locale.getString("sc_tabname");
  }

  @Override
  public final String getTabTooltip()
  {
    return locale.getString("sc_tabtooltip");
  }

  @Override
  public final Icon getTabIcon()
  {
    return null; /* no icon */
  }

  /**
   * Only a real change triggers a query: reselecting the same strategy, or a null selection while
   * lastStrategy is "", does nothing.
   */
  public final void onStrategyChanged()
  {
    String strat = (String)strategyCombo.getSelectedItem();
    if (strat == null) {
      strat = "";
    }

    if (!strat.equals(lastStrategy)) {
      lastStrategy = strat;
      queryInitialState();
    }
  }

  /**
   * Expects choiceViewModel.selectedIndex to point into transitions; fireTransitionAction is
   * enabled only when it is not -1 and currentState is non-null. The request is asynchronous and
   * its result arrives through onSuccessor.
   */
  public final void fireTransition()
  {
    int selectedIndex = choiceViewModel.selectedIndex;
    SystemEdgeSelect[] selEdges =
      choiceViewModel.transitions[selectedIndex].getEdges();

    BigDecimal delay = choiceViewModel.delay;

    if (currentState == null)
    {
      throw new IllegalStateException("Attempt to fire a transition while no state was selected");
    }

    // Base time of the selected position, without the chosen delay; the delay travels separately
    // to the updater.
    BigDecimal currentTime = timeWithOffset(BigDecimal.ZERO);

    // Clearing the choices before the request leaves no stale transition selectable while the
    // successor is being computed.
    choiceViewModel.clear();
    ganttATransitionWasFired = true;

    updater.requestSuccessor(currentState, selEdges, currentTime, delay);
  }

  /* Get the currently selectable transitions */
  private ArrayList getSelectableTransitions()
  {
    ChoiceViewModel m = choiceViewModel;
    ConcreteTransition[] transitions = m.transitions;
    ArrayList selectable = new ArrayList();
    for (int i = 0; i < transitions.length; i++) {
      if (transitions[i].isSelectable()) {
        selectable.add(transitions[i]);
      }
    }
    return selectable;
  }

  /* Randomly choose one of the currently selectable transitions and a delay for it */
  private boolean stepRandom()
  {
    ArrayList selectable = getSelectableTransitions();
    int size = selectable.size();
    if (size > 0) {
      // Math.random() is below 1, so the index lies in 0..size-1; with 3 choices, u=0.7 gives
      // index 2.
      final ConcreteTransition t =
        (ConcreteTransition)selectable.get((int)(size * Math.random()));

      SystemEdgeSelect[] edges = t.getEdges();

      choiceViewModel.setSelectedEdges(edges);

      // Choose time.
      Limit sl = t.getStartSelect();
      final BigDecimal start = sl.getValue();
      BigDecimal s = start;
      if (sl.isStrict()) {
        s = s.add(EPSILON);
      }
      BigDecimal e = null;
      Limit el = t.getEndSelect();
      final BigDecimal end = el.getValue();
      if (end != null) {
        e = end;
        if (el.isStrict()) {
          e = e.subtract(EPSILON);
        }
      }
      // u is in [0,1), so 1-u is never zero and the delay is at least s+10; e.g. s=2, u=0.5 gives
      // 2+20=22.
      if (e == null) {
        // No upper bound: delay of 10 / (1 - u) past the lower bound.
        BigDecimal rand = new BigDecimal(Math.random());
        BigDecimal ten = new BigDecimal("10");
        BigDecimal one = BigDecimal.ONE;
        BigDecimal f = one.divide(one.subtract(rand), MathContext.DECIMAL128);

        f = ten.multiply(f);
        f = s.add(f);
        setDelay(f.setScale(6, RoundingMode.HALF_UP));
        return true;
      }
      BigDecimal f = null;
      // Uniform draw truncated to six places, e.g. window [2,4] with u=0.25 gives 2.5.
      if (s.compareTo(e) <= 0) {
        f = e.subtract(s);
        f = f.multiply(new BigDecimal(Math.random())).setScale(6, RoundingMode.DOWN);
        f = s.add(f);
      } else {
        f = new BigDecimal("0.5").multiply(end.subtract(start));
        f = start.add(f);
      }
      // Checks against the raw bounds and their strictness, e.g. strict lower bound 2 with end 2
      // gives midpoint 2, which equals start, so the step is rejected.
      if (((sl.isStrict() && f.compareTo(start) <= 0) || f.compareTo(start) < 0)
          || ((el.isStrict() && f.compareTo(end) >= 0) || f.compareTo(end) > 0)) {
        return false;
      }
      setDelay(f.setScale(6, RoundingMode.HALF_UP));
      return true;
    }

    return false;
  }

  /**
   * Moves one entry down; does nothing with no selection or at the last entry.
   */
  public final void next()
  {
    int i = getSelectedIndex();

    if (i >= 0 && i < traceModel.getSize() - 1)
    {
      selectTrace(i + 1);
    }
  }

  /**
   * Moves one entry up; does nothing at the top or with no selection.
   */
  public final void previous()
  {
    int i = getSelectedIndex();

    if (i > 0 && i < traceModel.getSize())
    {
      selectTrace(i - 1);
    }
  }

  /**
   * Needs a non-empty trace and an existing selection.
   */
  public final void first()
  {
    final int size = traceModel.getSize();
    if (size == 0 || getSelectedIndex() < 0)
      return;

    selectTrace(0);
  }

  /**
   * With an empty trace the selection is -1 and size-1 is -1, so the early return also covers that
   * case; with no selection in a non-empty trace, it jumps to the end.
   */
  public final void last()
  {
    final int i = getSelectedIndex();
    final int size = traceModel.getSize();

    if (i == size - 1)
      return;

    selectTrace(size - 1);
  }

  /**
   * Jump to the given time, selecting the trace position at or before it.
   * This should be used instead of setDelay if the time might be "between" two states
   *
   * @param time - The time to jump to
   */
  public final void goToTime(BigDecimal time) {
    // No-op when the requested time equals the current one, so the selection and delay are left
    // alone.
    BigDecimal ct = getCurrentTime();
    if (time.compareTo(ct) == 0) {
      return;
    }

    int newPos = traceModel.binarySearch(time);

    // Selecting first lets valueChanged run and possibly set a record's delay; the setDelay calls
    // below then overwrite it with the offset for the requested time.
    selectTrace(newPos);

    /*
     ** Calculate the new delay.
     */
    if (newPos > 0) {
      // The delay is measured from the found state, e.g. state time 5 and target 7.3 give delay
      // 2.3; at position 0 or below, the absolute time is used as the delay.
      ConcreteState ts =
        (ConcreteState)traceModel.getElementAt(newPos);

      BigDecimal diff = ts.getTime();
      setDelay(time.subtract(diff));
    }
    else {
      setDelay(time);
    }
    doUpdateDelay = true;
  }

  /**
   * Absolute time shown to the user: base time of the selected position plus the chosen delay.
   */
  public final BigDecimal getCurrentTime()
  {
    return timeWithOffset(choiceViewModel.delay);
  }

  /** given an offset from the current index, return the corresponding time */
  private BigDecimal timeWithOffset(final BigDecimal offset)
  {
    BigDecimal m;

    int index = getSelectedIndex();

    if (index >= 0) {
      if (TraceModel.isStateIndex(index)) {
        ConcreteState ts = (ConcreteState)traceModel.getElementAt(index);
        m = ts.getTime();
      }
      else {
        ConcreteState ts =
          (ConcreteState)traceModel.getElementAt(index - 1);
        m = ts.getTime();
      }
    }
    else {
      return offset;
    }

    return m.add(offset);
  }

  public final void setDelay(final BigDecimal delay)
  {
    choiceViewModel.setDelay(delay);
  }

  public final BigDecimal getDelay()
  {
    return choiceViewModel.delay;
  }

  /**
   * Callback for a computed successor. A non-empty selEdges means a transition was fired and must
   * be appended to the trace; an empty one means a trace position was merely revisited.
   */
  public final void onSuccessor(BigDecimal trueDelay, SystemEdgeSelect[] selEdges, ConcreteSuccessor suc)
  {
    currentState = suc.getState();

    choiceViewModel.setInvariant(currentState.getInvariant());
    ganttViewModel.setTime(getCurrentTime());

    doUpdateLocations = true;
    scheduleUpdate();
    scheduleVariableUpdate();

    // An error from a fired transition is always shown and arms doNotShowErrorNextTime; the next
    // edge-less successor then stays quiet once and disarms it, and later ones show errors again.
    if (suc.getException() != null)
    {
      boolean show;
      if (selEdges.length > 0) {
        show = true;
        doNotShowErrorNextTime = true;
      }
      else {
        show = !doNotShowErrorNextTime;
        doNotShowErrorNextTime = false;
      }
      if (show) {
        simulate(null); // a shown error stops any animation
        showError(suc.getException());
      }
    }

    if (selEdges.length > 0) {

      // When a transition record is selected, the new record goes after the state before it;
      // adding it fires intervalAdded, which selects the new entry.
      int i = getSelectedIndex();
      traceModel.addRecord(TraceModel.isStateIndex(i) ? i : i - 1,
                           new ConcreteTransitionRecord(trueDelay, selEdges, currentState));
      setDelay(BigDecimal.ZERO);
      choiceViewModel.setTransitions(suc.getTransitions());
      // During a random run the next random step is chosen at once; if none can be drawn the
      // animation stops. Outside a run the branch does nothing.
      if (!isRandomRunning() || stepRandom()) {
        // Do nothing!
      }
      else {
        simulate(null);
      }
    }
    else {
      choiceViewModel.setTransitions(suc.getTransitions());
      final int selectedIndex = getSelectedIndex();

      if (isRandomRunning() && !stepRandom()) {
        simulate(null);
      }
      else if (selectedIndex >= 0 && selectedIndex < traceModel.getSize() - 1) {
        choiceViewModel.setSelectedEdges(traceModel.getRecord(selectedIndex).getEdges());
      }
    }
    scheduleActionUpdate();
  }

  /**
   * Starts r only when nothing is pending and r is non-null; every other call, including a second
   * start request, stops the animation and clears both toggle states, so the actions work as
   * on/off switches.
   */
  private void simulate(Runnable r)
  {
    final AnimationThread anim = simulationThread;

    if (anim.getPending() == null && r != null) {
      if (r == simulateTraceRunnable) {
        toggleAutomaticTimeAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);
      }
      else if (r == simulateRandomRunnable) {
        // A random run takes its first step immediately, before the animation thread picks up the
        // pending runnable.
        stepRandom();
        randomAction.putValue(Action.SELECTED_KEY, Boolean.TRUE);
      }
      anim.setPending(r);
    }
    else {
      toggleAutomaticTimeAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
      randomAction.putValue(Action.SELECTED_KEY, Boolean.FALSE);
      anim.setPending(null);
    }
    scheduleActionUpdate();
  }

  private boolean isRandomRunning()
  {
    return simulationThread.getPending() == simulateRandomRunnable;
  }


  /**
   * Replaces the trace with the given states, counts the first record in the coverage registry,
   * selects the last entry and requests a full refresh with the updated flag set.
   */
  public final void loadTrace(final ArrayList states, final int i)
  {
    if (systemHasChanged && talvitecSystem != null)
      rebuildProcessPanels();

    scheduleVariableUpdate();
    // The run's Gantt chart is taken as the chart of the loaded trace.
    ganttATransitionWasFired = true;
    traceModel.loadTrace(states, i);

    final CoverageRegistry covr = covRegistry;
    final ConcreteTransitionRecord r = traceModel.getRecord(0);

    if (covr.enabled && r != null) {
      final SystemEdgeSelect[] edges = r.getEdges();

      // A first record without edges is the initial state, so each process's location is counted
      // by process index; otherwise each fired edge and its target are counted for processes that
      // have a registry entry.
      if (edges == null) {
        final SystemLocation[] locs = r.getTarget().getLocations();
        for (int j = 0; j < locs.length; j++)
          covr.processes[j].add(locs[j].getLocation(), 1);
      }
      else {
        for (int j = 0, l = edges.length; j < l; j++) {
          final SystemEdgeSelect se = edges[j];
          final int n = se.getProcess().getIndex();
          if (covr.processes[n] != null) {
            final Edge edge = se.getEdge();
            covr.processes[n].add(edge, 1);
            covr.processes[n].add(edge.getTarget(), 1);
          }
        }
      }
    }

    // Select last trace position.
    final int j = traceModel.getSize() - 1;
    traceList.setSelectedIndex(j);
    traceList.ensureIndexIsVisible(j);
    traceList.revalidate();
    // Start update.
    doUpdateLocations = true;
    doUpdateVariables = true;
    doUpdateEdges = true;
    doUpdateActions = true;
    updated = true;
    scheduleUpdate();
  }

  /**
   * After clearing the models and the Gantt pane, a visible simulator runs activate again to
   * submit a strategies query.
   */
  @Override
  public final void reset()
  {
    super.reset();
    choiceViewModel.clear();

    ganttPane.clear();

    traceModel.setInitialState(null);
    visible = null;

    /*
     ** if the simulator is visible, update it now and submit the
     ** strategies query to the engine
     */
    if (isVisible()) {
      activate();
    }
  }

  /**
   * Creates one ProcessPanel per process in process order, so panel index equals process index as
   * update() assumes. Visibility is reset to all variables and clocks shown. The initial view gets
   * a default zoom; otherwise zooms and visibility saved by deactivate are restored.
   */
  private void rebuildProcessPanels()
  {
    final TalvitecSystem s = (TalvitecSystem)talvitecSystem.value;
    // Cleared before the null check, so a missing system still counts as handled.
    systemHasChanged = false;

    if (s == null) { variableTree.clear(); return; }

    final int nProcesses = s.getNoOfProcesses();
    processDisplayPanel = new ProcessPanel[nProcesses];

    /* one by one */

    for (int i = 0; i < nProcesses; i++)
    {
      final com.talvitec.model.system.Process process = s.getProcess(i);

      processDisplayPanel[i] =
        new ProcessPanel(this, process.getName(), process.getTranslator());
      mainArea.add(processDisplayPanel[i]);
      processDisplayPanel[i].setTemplate(process.getTemplate());
    }

    visible = new boolean[s.getNoOfVariables() + s.getNoOfClocks()];
    Arrays.fill(visible, true);
    variableTree.setSystem(s, visible);

    if (isInitialView()) {
      setZoom( 0.75*Main.mainOptions.fontScale );
      // reset scrolling
      mainArea.scrollRectToVisible(new Rectangle());
      return;
    }
    if (oldZooms != null) { setZooms(oldZooms); }
    if (oldVisible != null) { setVisibleProcesses(oldVisible); }
  }

  /**
   * Asks the engine for the initial state under the current strategy; nothing is submitted without
   * a system.
   */
  private void queryInitialState()
  {
    final TalvitecSystem s = (TalvitecSystem)talvitecSystem.value;
    final String strategy = lastStrategy;

    if (s == null) { return; }

    inspector.engine.submit(new InitialStateQuery(this, s, strategy));
  }

  /**
   * Clamps the list selection to the model size, e.g. a list index of 7 with 5 entries reads as 4;
   * an empty model gives -1.
   */
  public final int getSelectedIndex()
  {
    final int i = traceList.getSelectedIndex();

    return Math.min(i, traceModel.getSize()-1);
  }

  /**
   * Only acts when the index differs; an index outside the list model, such as -1, clears the
   * selection instead.
   */
  public final void selectTrace(int index)
  {
    if (index != getSelectedIndex()) {
      if (traceList != null &&
          index >=0 &&
          index < traceList.getModel().getSize()) {
        traceList.setSelectedIndex(index);
      }
      else {
        traceList.clearSelection();
      }
    }
  }

  @Override public final void chooseVisibleVariables()
  {
    final TalvitecSystem s = (TalvitecSystem)talvitecSystem.value;
    final int nVars = s.getNoOfVariables();
    final int nClks = s.getNoOfClocks();
    int count = nVars;

    // Names go in variable order, then clocks; the clock named t(0) is left out and count tracks
    // the next free slot.
    final String[] allNames = s.getClockNames().contains("t(0)") ? new String[nVars+nClks-1] : new String[nVars+nClks];

    for (int i = 0; i < nVars; i++) {
      allNames[i] = s.getVariableName(i);
    }
    // No need for t(0) in the dialog
    for (int i = 0; i < nClks; i++) {
      if(!s.getClockName(i).equals("t(0)")) {
	allNames[count] = s.getClockName(i);
	count ++;
      }
    }

    final Frame owner = (Frame)getTopLevelAncestor();
    final String title = locale.getString("s_visibleVariables");

    // The dialog updates visible; when it reports a change, the variable tree is rebuilt and
    // refilled with the current state.
    if (CheckListDialog.show(owner, title, allNames, visible))
    {
      variableTree.setSystem((TalvitecSystem)talvitecSystem.value, visible);
      variableTree.setState(currentState, null, visible);
    }
  }


  private void scheduleVariableUpdate()
  {
    doUpdateVariables = true;
    scheduleUpdate();
  }

  private void scheduleActionUpdate()
  {
    doUpdateActions = true;
    scheduleUpdate();
  }

  /**
   * Queues at most one refresh; flags set while it is pending are picked up by that same run.
   */
  private void scheduleUpdate()
  {
    if (updating) {
      return;
    }

    updating = true;
    EventQueue.invokeLater(new ResetSimulationRunnable(this));
  }

  // from interface ListDataListener
  @Override
  public final void intervalAdded(ListDataEvent e)
  {
    // Selects the last index of the added interval, so an appended record becomes the selection.
    selectTrace(e.getIndex1());
  }

  @Override
  public final void intervalRemoved(ListDataEvent e)
  {
    // Drops the selection only when the selected entry lies within the removed range.
    final int i = getSelectedIndex();

    if (i >= e.getIndex0() && i <= e.getIndex1())
    {
      selectTrace(-1);
    }
  }

  @Override
  public final void contentsChanged(ListDataEvent e) { /* nothing */ }

  // from interface ListSelectionListener
  @Override
  public final void valueChanged(ListSelectionEvent e)
  {
    // Deselection zeroes the delay and clears the state; a real state change requests fresh
    // successors with no edges and zero delay.
    final int i = getSelectedIndex();

    if (i == -1) {
      setDelay(BigDecimal.ZERO);
      currentState = null;
    }
    else {
      ConcreteState ts = traceModel.getStateFromIndex(i);
      if (ts != currentState) {
        BigDecimal currentTime = timeWithOffset(BigDecimal.ZERO);
        choiceViewModel.clear();
        updater.requestSuccessor(ts, new SystemEdgeSelect[0], currentTime, BigDecimal.ZERO);
        if (doUpdateDelay) {
          // A transition record supplies its own delay; a state takes the delay of the record
          // after it, or zero at the end. E.g. a state at index 2 followed by a record with delay
          // 1.5 gives 1.5.
          BigDecimal d;
          if (TraceModel.isTransitionIndex(i)) {
            ConcreteTransitionRecord tr =
              (ConcreteTransitionRecord)traceModel.getElementAt(i);
            d = tr.getDelay();
          }
          else if (traceModel.getSize() <= i + 1) {
            d = BigDecimal.ZERO;
          }
          else {
            ConcreteTransitionRecord tr =
              (ConcreteTransitionRecord)traceModel.getElementAt(i + 1);
            d = tr.getDelay();
          }
          setDelay(d);
        }
      }
    }

    // Runs for every selection change, even when the state is unchanged.
    currentTimeModel.fireStateChanged();
    scheduleActionUpdate();
  }

  /**
   * Requests a variable and action refresh and redraws both spinners.
   */
  @Override
  public final void refresh()
  {
    scheduleVariableUpdate();
    scheduleActionUpdate();
    currentTimeModel.fireStateChanged();
    delayModel.fireStateChanged();
  }

  // From interface ChoiceListener
  @Override
  public final void choiceChanged(ChoiceViewModel m)
  {
    // The spinners, the Gantt marker and the actions follow a delay chosen in the choice view.
    delayModel.fireStateChanged();
    currentTimeModel.fireStateChanged();
    ganttViewModel.setTime(getCurrentTime());
    scheduleActionUpdate();
  }

  /**
   * A changed choice of edges needs new edge highlighting and new action states.
   */
  @Override
  public final void onEdgesChanged()
  {
    scheduleActionUpdate();
    doUpdateEdges = true;
    scheduleUpdate();
  }

  @Override
  public final void onCleared() { /* nothing */ }

  /**
   * Menu actions follow whether a system is loaded, and a strategies query is sent on each
   * activation. A changed system gets a fresh Gantt model, rebuilt panels and a new initial-state
   * query.
   */
  @Override
  public final void activate()
  {
    final TalvitecSystem system = (TalvitecSystem)talvitecSystem.value;

    inspector.viewProcessesAction.setEnabled(system != null);
    inspector.viewVariablesAction.setEnabled(system != null);
    inspector.viewFullDBMAction.setEnabled(false);
    inspector.engine.submit(new StrategiesQuery(this));

    if (systemHasChanged && system != null) {
      ganttViewModel = new GanttViewModel();
      ganttPane.setViewModel(ganttViewModel);
      ganttATransitionWasFired = true;
      rebuildProcessPanels();
      queryInitialState();
    }
  }

  /**
   * Stops any animation and saves zooms and process visibility, which rebuildProcessPanels
   * restores when the view is not the initial one.
   */
  @Override
  public final void deactivate()
  {
    simulate(null);

    // Keep track of last zoom when returning to first tab
    oldZooms = getZooms();
    oldVisible = getVisibleProcesses();

    /* disable the simulator views main menu */
    inspector.viewProcessesAction.setEnabled(false);
    inspector.viewVariablesAction.setEnabled(false);
  }

  @Override
  public final TraceModel getTraceModel()
  {
    return traceModel;
  }

  /**
   * Static accessors giving access to private members; each takes the simulator explicitly.
   */
  public static JList getTraceList(ConcreteSimulator simulator)
  {
    return simulator.traceList;
  }

  public static void simulate(ConcreteSimulator simulator, Runnable r)
  {
    simulator.simulate(r);
  }

  public static ConcreteState getCurrentState(ConcreteSimulator simulator)
  {
    return simulator.currentState;
  }

  public static ChoiceViewModel getChoiceViewModel(ConcreteSimulator simulator)
  {
    return simulator.choiceViewModel;
  }

  public static Runnable getSimulateTraceRunnable(ConcreteSimulator simulator)
  {
    return simulator.simulateTraceRunnable;
  }

  public static Runnable getSimulateRandomRunnable(ConcreteSimulator simulator)
  {
    return simulator.simulateRandomRunnable;
  }

  public static TraceModel getTraceModel(ConcreteSimulator simulator)
  {
    return simulator.traceModel;
  }

  public static void showError(ConcreteSimulator simulator, CannotEvaluateException e)
  {
    simulator.showError(e);
  }

  /* Refresh the views and actions whose update flags are set */
  public static void update(ConcreteSimulator simulator)
  {
    if (simulator.doUpdateLocations) {
      if (simulator.currentState != null) {
        final SystemLocation[] locations = simulator.currentState.getLocations();
        final int nProcesses = ((TalvitecSystem)simulator.talvitecSystem.value).getNoOfProcesses();
        for (int i = 0; i < nProcesses; i++) {
          simulator.processDisplayPanel[i].setCurrentLocation(locations[i].getLocation());
        }
      }
      else {
        final ProcessPanel[] panels = simulator.processDisplayPanel;
        for (int i = 0; i < panels.length; i++) {
          panels[i].setCurrentLocation(null);
        }
      }
      simulator.doUpdateLocations = false;
    }

    if (simulator.doUpdateVariables) {
      if (simulator.currentState != null) {
        simulator.variableTree.setState(simulator.currentState, null, simulator.visible);
      }
      simulator.doUpdateVariables = false;
    }

    if (simulator.doUpdateEdges) {
      final int selectedIndex = simulator.choiceViewModel.selectedIndex;
      final ConcreteTransition[] transitions = simulator.choiceViewModel.transitions;
      final ProcessPanel[] panels = simulator.processDisplayPanel;
      // Clears every edge highlight, then marks each edge of the selected transition on its
      // process's panel.
      for (int i = 0; i < panels.length; i++) {
        panels[i].setSelectedEdge(null);
      }
      if (selectedIndex >= 0 && selectedIndex < transitions.length) {
        final SystemEdgeSelect[] edges = transitions[selectedIndex].getEdges();
        for (int i = 0; i < edges.length; i++) {
          final SystemEdge edge = edges[i];
          simulator.processDisplayPanel[edge.getProcess().getIndex()].setSelectedEdge(edge.getEdge());
        }
      }
      simulator.doUpdateEdges = false;
    }

    // Most controls are disabled while any animation is pending. The random action stays enabled
    // during its own run so it can be switched off, but not during trace playback; playback is
    // disabled during a random run and at the last entry.
    if (simulator.doUpdateActions && simulator.updated) {
      simulator.choiceView.setEnabled(simulator.choiceViewModel.transitions.length > 0
          && simulator.simulationThread.getPending() == null);
      simulator.resetDelayAction.setEnabled(simulator.getSelectedIndex() != -1
          && simulator.getDelay().compareTo(BigDecimal.ZERO) != 0
          && simulator.simulationThread.getPending() == null);
      simulator.toggleAutomaticTimeAction.setEnabled(simulator.getSelectedIndex() != -1
          && simulator.getSelectedIndex() != simulator.traceModel.getSize() - 1
          && !simulator.isRandomRunning());
      // Firing needs a selected, selectable transition whose window check returns the current
      // delay unchanged, no animation and a current state.
      simulator.fireTransitionAction.setEnabled(simulator.choiceViewModel.selectedIndex != -1
          && simulator.choiceViewModel.transitions[simulator.choiceViewModel.selectedIndex].isSelectable()
          && ChoiceViewModel.inWindow(simulator.choiceViewModel.transitions[simulator.choiceViewModel.selectedIndex],
              simulator.getDelay()).compareTo(simulator.getDelay()) == 0
          && simulator.simulationThread.getPending() == null
          && simulator.currentState != null);
      simulator.randomAction.setEnabled(simulator.getSelectableTransitions().size() > 0
          && simulator.simulationThread.getPending() != simulator.simulateTraceRunnable);
      simulator.nextAction.setEnabled(simulator.getSelectedIndex() != -1
          && simulator.getSelectedIndex() != simulator.traceModel.getSize() - 1
          && simulator.simulationThread.getPending() == null);
      simulator.prevAction.setEnabled(simulator.getSelectedIndex() > 0
          && simulator.simulationThread.getPending() == null);
      simulator.firstAction.setEnabled(simulator.traceModel.getSize() > 0
          && simulator.getSelectedIndex() > 0
          && simulator.simulationThread.getPending() == null);
      simulator.lastAction.setEnabled(simulator.traceModel.getSize() > 0
          && simulator.getSelectedIndex() != simulator.traceModel.getSize() - 1
          && simulator.simulationThread.getPending() == null);
      simulator.delaySpinner.setEnabled(simulator.getSelectedIndex() != -1
          && simulator.simulationThread.getPending() == null);
      simulator.currentTimeSpinner.setEnabled(simulator.traceModel.getSize() > 0
          && simulator.simulationThread.getPending() == null);
      simulator.doUpdateActions = false;
    }
  }

  /**
   * Returns the value it stored; clearing updating lets the next scheduleUpdate queue a new
   * refresh.
   */
  public static boolean setUpdating(ConcreteSimulator simulator, boolean value)
  {
    simulator.updating = value;
    return value;
  }

  public static JComboBox getStrategyCombo(ConcreteSimulator simulator)
  {
    return simulator.strategyCombo;
  }

  public static String getLastStrategy(ConcreteSimulator simulator)
  {
    return simulator.lastStrategy;
  }

  public static String setLastStrategy(ConcreteSimulator simulator, String lastStrategy)
  {
    simulator.lastStrategy = lastStrategy;
    return lastStrategy;
  }

  public static void reportError(ConcreteSimulator simulator, CannotEvaluateException e)
  {
    simulator.showError(e);
  }

  public static SystemInspector getInspector(ConcreteSimulator simulator)
  {
    return simulator.inspector;
  }

  public static SystemInspector getInspectorFor(ConcreteSimulator simulator)
  {
    return simulator.inspector;
  }

  public static String cannotEvaluateMessage()
  {
    return CANNOT_EVALUATE_MESSAGE;
  }

  /**
   * Setting updated to true lets later updates enable the controls.
   */
  public static boolean setUpdated(ConcreteSimulator simulator, boolean updated)
  {
    simulator.updated = updated;
    return updated;
  }

  public static void scheduleUpdate(ConcreteSimulator simulator)
  {
    simulator.scheduleUpdate();
  }

  public static void displayError(ConcreteSimulator simulator, CannotEvaluateException e)
  {
    simulator.showError(e);
  }

  public static boolean wasGanttTransitionFired(ConcreteSimulator simulator)
  {
    return simulator.ganttATransitionWasFired;
  }

  /**
   * Returns the stored value, like the other setters here.
   */
  public static boolean setGanttTransitionFired(ConcreteSimulator simulator, boolean value)
  {
    simulator.ganttATransitionWasFired = value;
    return value;
  }

  public static SystemHolder getTalvitecSystem(ConcreteSimulator simulator)
  {
    return simulator.talvitecSystem;
  }

  public static BigDecimal getSpinnerStepSize(ConcreteSimulator simulator)
  {
    return simulator.spinnerStepSize;
  }
}
