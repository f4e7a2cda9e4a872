/*
 * Action that moves the symbolic simulator's selection one trace row forward.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Selects the next row of the trace.
 */
public final class NextAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public NextAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		int i = SymbolicSimulator.getLeadTraceIndex(simulator);
		// The selection moves only while a row follows the lead one, so at the last row the action
		// does nothing.
		if (i < simulator.getTraceModel().getSize() - 1)
			SymbolicSimulator.selectTraceIndex(simulator, i + 1);
	}
}
