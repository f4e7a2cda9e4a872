package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that passes the simulator's primary animation to setAnimation.
 */
public final class ToggleAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public ToggleAction(ConcreteSimulator simulator) {
        super();

        this.simulator = simulator;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        ConcreteSimulator.setAnimation(simulator, ConcreteSimulator.getAnimation(simulator));
    }
}
