package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Switches between the clock bounds and the full DBM in the variable view.
 */
public final class ViewFullDBMAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public ViewFullDBMAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Each trigger flips the flag, so repeated use alternates between bounds and the full DBM.
		SymbolicSimulator.setShowFullDBM(simulator, !SymbolicSimulator.getShowFullDBM(simulator));
	}
}
