/*
 * Event-thread task that fires the selected transition. It does nothing when the simulator has no
 * current state or no transition is selected.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

public final class StepIfSelectedRunnable implements Runnable {

    private ConcreteSimulator simulator;

    public StepIfSelectedRunnable(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    public final void run() {
        // With no current state there is no selection to step from, so it returns before reading
        // the choice model.
        if (ConcreteSimulator.getCurrentState(simulator) == null) {
            return;
        }

        final ChoiceViewModel selection = ConcreteSimulator.getChoiceViewModel(simulator);
        if (selection.selectedIndex >= 0) {
            simulator.fireTransition();
        }
    }
}
