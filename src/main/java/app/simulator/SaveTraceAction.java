/*
 * Binds the save-trace command to a Swing action by passing the simulator to the static saveTrace
 * helper.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Saves the symbolic trace to a file.
 */
public final class SaveTraceAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public SaveTraceAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		SymbolicSimulator.saveTrace(simulator);
	}
}
