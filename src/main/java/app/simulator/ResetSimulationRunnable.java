package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

/**
 * Clears the trace and then deactivates the simulator, in that order, on whichever thread runs it.
 */
public final class ResetSimulationRunnable implements Runnable {

    private ConcreteSimulator simulator;

    public ResetSimulationRunnable(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    public final void run() {
        ConcreteSimulator.update(this.simulator);

        ConcreteSimulator.setUpdating(this.simulator, false);
    }
}
