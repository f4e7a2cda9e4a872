package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

/**
 * One tick of play: moves the trace selection one position on, and stops at the last position.
 */
public class SimulateTraceRunnable implements Runnable {

    private final ConcreteSimulator simulator;

    public SimulateTraceRunnable(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    public void run() {
        simulator.next();
        // Play stops at the last row; an empty trace stops it at once.
        if (simulator.getSelectedIndex() >= ConcreteSimulator.getTraceList(simulator).getModel().getSize() - 1)
            ConcreteSimulator.simulate(simulator, null);
    }
}
