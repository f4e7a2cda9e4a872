/*
 * Worker thread that computes the next concrete successor off the event thread. requestSuccessor
 * stores the latest request under the thread's lock, bumps requestCount and wakes run. run copies
 * the request, calls the engine, updates the Gantt chart view through posted lambdas, and posts a
 * SuccessorApplier or an error task. Requests that arrive while the engine is busy are merged, so
 * only the newest is computed. The appliers then compare their index with requestCount to drop
 * results overtaken by a newer request.
 */
package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.model.system.GanttChart;
import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.concrete.ConcreteState;
import com.talvitec.model.system.concrete.ConcreteSuccessor;

import java.awt.EventQueue;
import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SuccessorUpdateThread extends Thread {

    /**
     * The fields from here down to stepSize hold the newest request's parameters. They are written
     * by requestSuccessor and copied by run, in both cases while holding this thread's lock.
     */
    private TalvitecSystem system;
    private ConcreteState state;
    private SystemEdgeSelect[] selects;
    private BigDecimal currentTime;
    private BigDecimal stepSize;
    /**
     * Counts requests. It is package-private so that SuccessorApplier can compare a result's index
     * against it on the event thread.
     */
    int requestCount = 0;
    /**
     * Package-private so that the posted runnables can reach the simulator.
     */
    final ConcreteSimulator simulator;

    public SuccessorUpdateThread(ConcreteSimulator simulator) {
        super("Sim2UpdateThread");
        this.simulator = simulator;
        start();
    }

    @Override
    public final void run() {
        // Holds the request count last taken. Example: if requests 2, 3 and 4 arrive while request
        // 1 is computing, the next pass copies request 4's parameters and c jumps from 1 to 4.
        int c = 0;
        try {
            while (true) {
                TalvitecSystem sysCopy = null;
                ConcreteState staCopy = null;
                SystemEdgeSelect[] selCopy = null;
                BigDecimal current = null;
                BigDecimal step = null;
                // Parameters are copied under the lock so that the slow engine call below runs
                // without it, and requestSuccessor is not blocked meanwhile.
                synchronized (this) {
                    while (c == requestCount) {
                        wait();
                    }
                    sysCopy = this.system;
                    staCopy = this.state;
                    selCopy = this.selects;
                    current = this.currentTime;
                    step = this.stepSize;
                    c = requestCount;
                }

                final Engine engine = ConcreteSimulator.getInspector(simulator).engine;
                // Compared by identity. If the engine has switched to another system since the
                // request, a reload is posted instead, and no successor is computed for this
                // request.
                if (sysCopy != engine.getSystem()) {
                    final SystemInspector inspector = ConcreteSimulator.getInspector(simulator);
                    final TalvitecSystem sys = inspector.engine.getSystem();
                    EventQueue.invokeLater(new SystemReloader(inspector, sys));
                } else {
                    try {
                        final ConcreteSuccessor suc = engine.getConcreteSuccessor(sysCopy, staCopy, selCopy, current, step);
                        // update chart;
                        final BigDecimal stepCopy = step;
                        final BigDecimal currentCopy = current;

                        // The Gantt chart follows every new state, also one carrying an evaluation
                        // error. The applier is posted either way.
                        if (suc.getState() != null) {
                            // Without a Gantt-fired step, the chart is cut at current plus step
                            // and extended by the engine. The view then points at chart
                            // selectedIndex / 2, clamped to the last chart.
                            if (!ConcreteSimulator.wasGanttTransitionFired(simulator)) {
                                final GanttChart chart = sysCopy.getGanttChart();
                                if (chart != null) {
                                    chart.truncate(currentCopy.add(stepCopy));
                                }
                                engine.getGanttChart(sysCopy, currentCopy.add(stepCopy));
                                // The view model and the pane are changed on the event thread,
                                // which paints them.
                                EventQueue.invokeLater(() -> {
                                    final GanttViewModel viewModel = simulator.ganttViewModel;
                                    final int chartIndex = simulator.getSelectedIndex() / 2;
                                    if (chartIndex >= viewModel.charts.size()) {
                                        // Example: selected index 7 gives chart 3; with only 3
                                        // charts this clamps to 2, and with no charts it becomes
                                        // -1.
                                        viewModel.currentIndex = viewModel.charts.size() - 1;
                                    } else {
                                        viewModel.currentIndex = chartIndex;
                                    }
                                    simulator.ganttViewModel.setTime(currentCopy.add(stepCopy));
                                    simulator.ganttPane.refreshChart();
                                });
                            }
                            // After a Gantt-fired step, a truncated clone of the extended chart is
                            // appended as a new history entry.
                            if (ConcreteSimulator.wasGanttTransitionFired(simulator)) {
                                final GanttChart chart = sysCopy.getGanttChart();
                                if (chart != null) {
                                    chart.truncate(currentCopy.add(stepCopy));
                                }
                                final GanttChart biggerChart = engine.getGanttChart(sysCopy, currentCopy.add(stepCopy));
                                if (biggerChart != null) {
                                    GanttChart nextChart = (GanttChart) biggerChart.clone();
                                    nextChart.truncate((currentCopy.add(stepCopy)));
                                    EventQueue.invokeLater(() -> {
                                        final GanttViewModel viewModel = simulator.ganttViewModel;
                                        final int chartIndex = simulator.getSelectedIndex() / 2;
                                        // drop the charts after the current step before appending the new one
                                        if (chartIndex < viewModel.charts.size() - 1) {
                                            // Example: with 5 charts and selected index 4,
                                            // chartIndex is 2, so charts 0 to 2 are kept, the new
                                            // chart becomes the fourth, and currentIndex is 3.
                                            viewModel.charts = viewModel.charts.subList(0, chartIndex + 1);
                                        }
                                        viewModel.charts.add(nextChart);
                                        viewModel.currentIndex = viewModel.charts.size() - 1;
                                        simulator.ganttViewModel.setTime(currentCopy.add(stepCopy));
                                        simulator.ganttPane.refreshChart();
                                    });
                                }
                                // The flag is cleared so that the next successor takes the first
                                // branch unless another Gantt step sets it again.
                                ConcreteSimulator.setGanttTransitionFired(simulator, false);
                            }
                        }

                        // The applier checks c against requestCount on the event thread and
                        // discards the result if a newer request has arrived.
                        EventQueue.invokeLater(new SuccessorApplier(this, suc, c, stepCopy, selCopy));
                    } catch (EngineException e) {
                        // Engine and evaluation failures are reported through tasks on the event
                        // thread, and those tasks call retake.
                        EventQueue.invokeLater(new EngineErrorNotifier(this, e));
                    } catch (CloneNotSupportedException ex) {
                        // A failed chart clone is only logged, and no applier is posted for this
                        // request.
                        Logger.getLogger(ConcreteSimulator.class.getName()).log(Level.SEVERE, null, ex);

                    } catch (CannotEvaluateException e) {
                        EventQueue.invokeLater(new EvaluationFailureHandler(this, e));
                    }
                }
            }
        } catch (InterruptedException e) {
            return;
        }
    }

    public final synchronized void requestSuccessor(final ConcreteState state, final SystemEdgeSelect[] selects, final BigDecimal currentTime, final BigDecimal stepSize) {
        // Marks the simulator as not updated until an applier or the failure handler sets it back.
        ConcreteSimulator.setUpdated(simulator, false);
        // The system is snapshotted here so that run can detect a later switch of the engine's
        // system.
        this.system = (TalvitecSystem) ConcreteSimulator.getTalvitecSystem(simulator).value;
        this.state = state;
        this.selects = selects;
        this.currentTime = currentTime;
        this.stepSize = stepSize;
        requestCount++;
        // Wakes run if it is waiting. run then sees requestCount differ from its c.
        notify();
    }

    /**
     * After a failed step, asks once for the transitions of the current state again, so the
     * choices come back.
     */
    final void retake() {
        final ConcreteState s = ConcreteSimulator.getCurrentState(simulator);
        // Acts only when a current state exists and the Gantt-fired flag is set. Clearing the flag
        // first sends the new request through the non-fired chart branch.
        if (s != null && ConcreteSimulator.wasGanttTransitionFired(simulator)) {
            ConcreteSimulator.setGanttTransitionFired(simulator, false);
            // The request uses an empty select array and a zero step from the state's own time.
            requestSuccessor(s, new SystemEdgeSelect[0], s.getTime(), BigDecimal.ZERO);
        }
    }
}
