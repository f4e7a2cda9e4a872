/*
 * Drives the concrete simulator tab through the running program. open fills DIV and EXTRA in the
 * model, starts Main, finds the SystemInspector, shows the concrete tab and waits for the initial
 * state and its choices. Swing state is read and changed only through edt, which posts a
 * FutureTask and blocks on its result. waitFor polls a condition the same way. fire acts as the
 * user does: it picks a choice, sets the delay spinner and waits for the Fire action, then expects
 * one record and one state more in the trace. dialog polls for an option pane opened by the code
 * under test.
 */
package com.talvitec.gui.simulator.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.simulator.ChoiceView;
import app.simulator.ChoiceViewModel;
import app.simulator.GanttPane;
import app.simulator.TraceCollector;
import app.simulator.TraceModel;
import app.simulator.VariableTree;
import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.Query;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.concrete.ConcreteState;
import com.talvitec.model.system.concrete.ConcreteTransition;
import com.talvitec.model.system.concrete.ConcreteTransitionRecord;
import com.talvitec.model.system.concrete.Limit;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the concrete simulator tab, run from the program's start on a small model.
 */
public class ConcreteSimulatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by open and disposed by close after each test; cs is the tab taken from si.
	 */
	private SystemInspector si;
	private ConcreteSimulator cs;

	/**
	 * DIV becomes d, the divisor in B's way back to A, so "0" makes that step impossible to
	 * evaluate. EXTRA adds transitions to P. The invariants c <= 5 in A and c < 4 in B set the
	 * delay windows checked below.
	 */
	private static final String MODEL = "<nta><declaration>int x = 0; int d = DIV; clock c; chan a;</declaration>"
			+ "<template name=\"P\">"
			+ "<location id=\"p0\" name=\"A\" x=\"50\" y=\"50\" invariant=\"c &lt;= 5\"/>"
			+ "<location id=\"p1\" name=\"B\" x=\"150\" y=\"50\" invariant=\"c &lt; 4\"/>"
			+ "<location id=\"p2\" name=\"D\" x=\"50\" y=\"150\"/><init ref=\"p0\"/>"
			+ "<transition source=\"p0\" target=\"p1\" guard=\"c &gt;= 2\" synchronisation=\"a!\" assignment=\"x = x + 1, c = 0\"/>"
			+ "<transition source=\"p1\" target=\"p0\" guard=\"c &gt; 1\" assignment=\"x = x + 10 / d, c = 0\"/>EXTRA"
			+ "</template><template name=\"Q\"><location id=\"q0\" name=\"C\" x=\"50\" y=\"50\"/><init ref=\"q0\"/>"
			+ "<transition source=\"q0\" target=\"q0\" synchronisation=\"a?\"/></template>"
			+ "<system>P1 = P(); system P1, Q;</system></nta>";

	private void open(String div, String extra) throws Exception {
		File model = tmp.newFile("model.xml");
		Files.write(model.toPath(), MODEL.replace("DIV", div).replace("EXTRA", extra).getBytes("UTF-8"));
		Main.main(new String[] { model.getPath() });
		for (Frame f : Frame.getFrames())
			if (f instanceof SystemInspector && f.isDisplayable())
				si = (SystemInspector) f;
		cs = si.concreteSimulator;
		edt(() -> { si.showTab(cs); return null; });
		// A trace of size 1 holds only the initial state.
		waitFor(() -> trace().getSize() == 1 && choices().transitions.length > 0);
	}

	@After
	public void close() throws Exception {
		if (si != null)
			EventQueue.invokeAndWait(si::dispose);
	}

	/**
	 * get blocks until the task has run on the event thread and rethrows what c threw, wrapped in
	 * ExecutionException. Calling edt from the event thread itself would wait forever.
	 */
	private static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<T>(c);
		EventQueue.invokeLater(t);
		return t.get();
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		// Up to 400 polls 25 ms apart, about ten seconds. The final assertTrue checks once more,
		// so a timeout fails the test.
		for (int i = 0; i < 400 && !edt(c); i++)
			Thread.sleep(25);
		 assertTrue(edt(c));
	}

	/**
	 * Adds matches to found in pre-order, c included, and returns the same list.
	 */
	private static <T> ArrayList<T> all(Component c, Class<T> type, ArrayList<T> found) {
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				all(child, type, found);
		return found;
	}

	private <T> T find(Class<T> type, int i) {
		// Index i counts in pre-order under cs: JSpinner 0 is the delay spinner and JSpinner 1 the
		// time spinner.
		return all(cs, type, new ArrayList<T>()).get(i);
	}

	private TraceModel trace() {
		return cs.getTraceModel();
	}

	private ChoiceViewModel choices() {
		return ConcreteSimulator.getChoiceViewModel(cs);
	}

	private static JOptionPane dialog() throws Exception {
		// The sleep sits in the update clause, so each of the up to 400 rounds scans all windows
		// and then waits 25 ms.
		for (int i = 0; i < 400; i++, Thread.sleep(25))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && !all(w, JOptionPane.class, new ArrayList<>()).isEmpty())
					return all(w, JOptionPane.class, new ArrayList<JOptionPane>()).get(0);
		throw new AssertionError("no dialog");
	}

	/** Fires transition i after the delay, as the delay spinner and the Fire button do. */
	private void fire(int i, String delay) throws Exception {
		// n is read before firing; a fired step appends a transition record and its target state,
		// hence n + 2.
		final int n = trace().getSize();
		waitFor(() -> choices().transitions.length > i);
		edt(() -> { choices().select(i); find(JSpinner.class, 0).setValue(new BigDecimal(delay)); return null; });
		waitFor(() -> cs.fireTransitionAction.isEnabled());
		edt(() -> { cs.fireTransitionAction.actionPerformed(null); return null; });
		waitFor(() -> trace().getSize() == n + 2 && choices().transitions.length > 0);
	}

	private static boolean selected(Action a) {
		// SELECTED_KEY may be unset; Boolean.TRUE.equals treats null as not selected.
		return Boolean.TRUE.equals(a.getValue(Action.SELECTED_KEY));
	}

	@Test
	public void opensWithInitialStateWindowsAndStrategies() throws Exception {
		open("1", "<transition source=\"p0\" target=\"p2\" guard=\"c &gt;= 1\"/>");
		// Runs the strategy query straight on the engine so that strategy S exists. The combo box
		// then offers it after the tab is shown again.
		si.engine.query((TalvitecSystem) si.system.value, "", new Query("strategy S = E<> P1.B", ""), new TraceCollector());
		edt(() -> {
			assertEquals(0, ((ConcreteState) trace().getElementAt(0)).getTime().signum());
			ConcreteTransition[] t = choices().transitions;
			assertEquals(2, t.length);
			for (ConcreteTransition ct : t)
				assertEquals(ct.getEdges()[0].getEdge().getTarget().getName().equals("B") ? 2 : 1, ct.getStartSelect().getValue().intValue());
			// The end 5 comes from A's invariant c <= 5.
			assertEquals(5, t[0].getEndSelect().getValue().intValue());
			assertTrue(t[0].isSelectable() && t[1].isSelectable());
			si.showTab(si.verifier);
			si.showTab(cs);
			return null;
		});
		JComboBox<?> combo = find(JComboBox.class, 0);
		// Item 0 is the unconstrained entry and item 1 the strategy S.
		waitFor(() -> combo.getItemCount() == 2 && "S".equals(combo.getItemAt(1)));
		edt(() -> { combo.setSelectedItem("S"); return null; });
		// Under S exactly one of the two choices stays selectable: the one leading to B.
		waitFor(() -> choices().transitions.length == 2 && choices().transitions[0].isSelectable() != choices().transitions[1].isSelectable());
		edt(() -> {
			for (ConcreteTransition ct : choices().transitions)
				assertEquals(ct.getEdges()[0].getEdge().getTarget().getName().equals("B"), ct.isSelectable());
			return null;
		});
	}

	@Test
	public void firesTheChosenTransitionAfterTheDelay() throws Exception {
		open("1", "");
		edt(() -> {
			choices().select(0);
			JSpinner delay = find(JSpinner.class, 0);
			delay.setValue(new BigDecimal("4.95"));
			assertEquals(0, new BigDecimal(5).compareTo((BigDecimal) delay.getNextValue())); // non-strict end
			return null;
		});
		// A to B after 3 time units, so the record at 1 has delay 3 and the state at 2 has time 3.
		fire(0, "3");
		edt(() -> {
			assertEquals(0, new BigDecimal(3).compareTo(((ConcreteTransitionRecord) trace().getElementAt(1)).getDelay()));
			assertEquals(0, new BigDecimal(3).compareTo(((ConcreteState) trace().getElementAt(2)).getTime()));
			choices().select(0);
			JSpinner delay = find(JSpinner.class, 0);
			assertEquals(0, cs.getDelay().signum()); // a fired step leaves the delay at zero
			delay.setValue(new BigDecimal(9)); // a typed delay is kept inside the window
			// In B the window is (1, 4), strict at 4 from c < 4. A typed 9 is clamped to 3.999,
			// just below the strict end.
			assertEquals(0, new BigDecimal("3.999").compareTo(cs.getDelay()));
			delay.setValue(new BigDecimal("3.95"));
			assertNull(delay.getNextValue()); // strict end 4
			find(JSpinner.class, 1).setValue(new BigDecimal("1.5")); // the time spinner
			assertEquals(0, cs.getSelectedIndex());
			assertEquals(0, new BigDecimal("1.5").compareTo(cs.getDelay()));
			cs.resetDelayAction.actionPerformed(null);
			assertEquals(0, cs.getDelay().signum());
			// Moves to the last state, B, whose only choice is the way back to A.
			cs.last();
			return null;
		});
		waitFor(() -> choices().transitions.length == 1);
		edt(() -> {
			choices().select(0);
			cs.setDelay(new BigDecimal(2));
			ChoiceView view = find(ChoiceView.class, 0);
			// A double click (click count 2) on the choice view fires the selected choice: 3
			// elements plus record and state gives 5.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 30, 2, false));
			return null;
		});
		waitFor(() -> trace().getSize() == 5);
	}

	@Test
	public void stepsThroughPlaysAndRunsRandomly() throws Exception {
		open("1", "");
		// Two steps, A to B after 2 and B to A after 1.5, leave elements 0 to 4.
		fire(0, "2");
		fire(0, "1.5");
		edt(() -> {
			cs.firstAction.actionPerformed(null);
			cs.nextAction.actionPerformed(null);
			assertEquals(1, cs.getSelectedIndex());
			assertEquals(0, new BigDecimal(2).compareTo(cs.getDelay())); // a selected record brings its delay
			cs.lastAction.actionPerformed(null);
			cs.prevAction.actionPerformed(null);
			// last selects 4, and prev moves back to 3.
			assertEquals(3, cs.getSelectedIndex());
			find(JSlider.class, 0).setValue(10);
			cs.firstAction.actionPerformed(null);
			return null;
		});
		waitFor(() -> cs.toggleAutomaticTimeAction.isEnabled());
		// Automatic time plays from index 0 and turns itself off on reaching the last index, 4.
		edt(() -> { cs.toggleAutomaticTimeAction.actionPerformed(null); return null; });
		waitFor(() -> cs.getSelectedIndex() == 4 && !selected(cs.toggleAutomaticTimeAction));
		waitFor(() -> cs.randomAction.isEnabled());
		edt(() -> { cs.randomAction.actionPerformed(null); return null; });
		waitFor(() -> trace().getSize() >= 15);
		edt(() -> {
			// Pressing random a second time stops the run and clears its selected state.
			cs.randomAction.actionPerformed(null);
			assertFalse(selected(cs.randomAction));
			// Odd indexes are records and the element before each one is its source state. A
			// allows [2, 5] and B allows (1, 4).
			for (int i = 1; i < trace().getSize(); i += 2) { // each random delay lies in its window
				double d = ((ConcreteTransitionRecord) trace().getElementAt(i)).getDelay().doubleValue();
				String from = ((ConcreteState) trace().getElementAt(i - 1)).getLocations()[0].getLocation().getName();
				assertTrue(from + " " + d, from.equals("A") ? d >= 2 && d <= 5 : d > 1 && d < 4);
			}
			return null;
		});
	}

	private String tree() {
		VariableTree t = find(VariableTree.class, 0);
		String s = "";
		for (int r = 0; r < t.getRowCount(); r++)
			s += t.getPathForRow(r).getLastPathComponent() + ";";
		return s;
	}

	@Test
	public void ganttAndVariablesFollowTheRun() throws Exception {
		open("1", "");
		fire(0, "2");
		fire(0, "2");
		GanttPane gantt = cs.ganttPane;
		// After two steps, x = 0 + 1 + 10 / 1 = 11.
		waitFor(() -> cs.ganttViewModel.charts.size() == 3 && tree().contains("x = 11"));
		edt(() -> {
			cs.ganttZoomInAction.actionPerformed(null);
			// Zoom in takes 1 to 1.5 and zoom out takes it back to 1.
			assertEquals(1.5, gantt.zoomModel.zoom.doubleValue(), 1e-9);
			cs.ganttZoomOutAction.actionPerformed(null);
			assertEquals(1, gantt.zoomModel.zoom.doubleValue(), 1e-9);
			cs.ganttZoomFitAction.actionPerformed(null);
			assertTrue(gantt.renderer.getPreferredSize().width <= gantt.getViewport().getWidth());
			assertEquals(2, cs.ganttViewModel.charts.get(2).getNoOfRows());
			cs.firstAction.actionPerformed(null);
			return null;
		});
		waitFor(() -> tree().contains("x = 0") && tree().contains("c = 0"));
		// Posted without waiting, so this thread stays free to find and answer the dialog through
		// dialog().
		EventQueue.invokeLater(cs::chooseVisibleVariables);
		JOptionPane p = dialog();
		edt(() -> {
			for (JCheckBox b : all(p, JCheckBox.class, new ArrayList<JCheckBox>()))
				b.setSelected(!b.getText().equals("x"));
			p.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		waitFor(() -> !tree().contains("x = ") && tree().contains("d = 1"));
	}

	@Test
	public void showsAnEvaluationErrorAndStopsTheRandomRun() throws Exception {
		// With d = 0, the 10 / d in B's way back to A cannot be evaluated.
		open("0", "");
		waitFor(() -> cs.randomAction.isEnabled());
		edt(() -> { find(JSlider.class, 0).setValue(10); cs.randomAction.actionPerformed(null); return null; });
		JOptionPane p = dialog();
		assertTrue(String.valueOf(p.getMessage()), String.valueOf(p.getMessage()).contains("cannot evaluate"));
		edt(() -> { p.setValue(JOptionPane.OK_OPTION); return null; });
		// The run stops at B: the initial state, one record and B give 3 elements, with two
		// charts.
		waitFor(() -> !selected(cs.randomAction) && trace().getSize() == 3 && cs.ganttViewModel.charts.size() == 2);
	}

	@Test
	public void delayWindowBounds() {
		// The true flag marks a strict limit. Here the start 2 is non-strict and the end 5 strict,
		// so 1 rises to 2, 3 stays and 5 drops to 4.999.
		ConcreteTransition t = new ConcreteTransition(null, new Limit(new BigDecimal(2), false), new Limit(new BigDecimal(5), true), true);
		assertEquals("2", ChoiceViewModel.inWindow(t, new BigDecimal(1)).toString());
		assertEquals("3", ChoiceViewModel.inWindow(t, new BigDecimal(3)).toString());
		assertEquals("4.999", ChoiceViewModel.inWindow(t, new BigDecimal(5)).toString());
		// A strict start 2 becomes 2.001; a null end leaves the window open, so 99 stays.
		t = new ConcreteTransition(null, new Limit(new BigDecimal(2), true), new Limit(null, false), true);
		assertEquals("2.001", ChoiceViewModel.inWindow(t, new BigDecimal(2)).toString());
		assertEquals("99", ChoiceViewModel.inWindow(t, new BigDecimal(99)).toString());
	}
}
