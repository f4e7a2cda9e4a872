/*
 * Swing action that takes one step in either a concrete or a symbolic simulator, depending on
 * which constructor built it.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public final class StepAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public StepAction(ConcreteSimulator simulator) {
        super();
        this.simulator = simulator;
    }

    /**
     * Set only by the symbolic constructor. When it is non-null, the concrete branch in
     * actionPerformed is never reached.
     */
    private SymbolicSimulator symbolic;

    public StepAction(SymbolicSimulator symbolic) {
        this.symbolic = symbolic;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        if (symbolic != null) {
            SymbolicTransition t = SymbolicSimulator.getSelectedTransition(symbolic);
            // A selection that is missing or has no target is ignored, and nothing is applied.
            if (t != null && t.getTarget() != null)
                SymbolicSimulator.applyTransition(symbolic, t);
            return;
        }
        simulator.fireTransition();
    }
}
