/*
 * Swing action that steps the concrete simulator given at construction one step back by calling
 * its previous method.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class BackwardAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public BackwardAction(ConcreteSimulator simulator) {
        super();
        this.simulator = simulator;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        simulator.previous();
    }
}
