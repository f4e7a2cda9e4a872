/*
 * Swing action that steps the concrete simulator given at construction one step forward by calling
 * its next method.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class ForwardAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public ForwardAction(ConcreteSimulator simulator) {
        super();
        this.simulator = simulator;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        simulator.next();
    }
}
