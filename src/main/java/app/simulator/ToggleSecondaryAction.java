/*
 * Swing action that passes the simulator's random-simulation runnable to simulate.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ToggleSecondaryAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public ToggleSecondaryAction(ConcreteSimulator simulator) {
        super();
        this.simulator = simulator;
    }

    public final void actionPerformed(final ActionEvent ae) {
        ConcreteSimulator.simulate(simulator, ConcreteSimulator.getSimulateRandomRunnable(simulator));
    }
}
