package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that performs one secondary step.
 */
public final class SecondaryStepAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public SecondaryStepAction(ConcreteSimulator simulator) {
        super();
        this.simulator = simulator;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        simulator.secondaryStep();
    }
}
