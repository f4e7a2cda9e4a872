package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

/**
 * Runs the simulator's deferred update and then clears its updating flag, in that order.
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
