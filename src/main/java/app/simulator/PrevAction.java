/*
 * Steps the symbolic simulator's trace selection back one row; nothing happens at the first row or
 * when the lead index is negative.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Selects the previous row of the trace.
 */
public final class PrevAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public PrevAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		int i = SymbolicSimulator.getLeadTraceIndex(simulator);
		if (i > 0)
			SymbolicSimulator.selectTraceIndex(simulator, i - 1);
	}
}
