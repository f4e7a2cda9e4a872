/*
 * Handles both simulator kinds: whichever constructor is used decides the branch taken. In
 * symbolic mode the action stops or starts replay. In concrete mode it passes the trace runnable
 * to simulate.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that starts or stops the simulator's trace animation.
 */
public final class ToggleAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public ToggleAction(ConcreteSimulator simulator) {
        super();

        this.simulator = simulator;
    }

    /**
     * Set only by the symbolic constructor. When it is non-null, the concrete branch is never
     * reached.
     */
    private SymbolicSimulator symbolic;

    // The symbolic simulator's toggle stops auto-play or starts a replay.
    public ToggleAction(SymbolicSimulator symbolic) {
        this.symbolic = symbolic;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        if (symbolic != null) {
            // A non-null caller is taken as auto-play running, so the action stops it; otherwise
            // it starts a replay.
            if (SymbolicSimulator.getCaller(symbolic) != null)
                SymbolicSimulator.stopAutoPlay(symbolic);
            else
                SymbolicSimulator.startReplay(symbolic);
            return;
        }
        ConcreteSimulator.simulate(simulator, ConcreteSimulator.getSimulateTraceRunnable(simulator));
    }
}
