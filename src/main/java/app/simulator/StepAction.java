package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that performs one simulation step.
 */
public final class StepAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public StepAction(ConcreteSimulator simulator) {
        super();
        this.simulator = simulator;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        simulator.step();
    }
}
