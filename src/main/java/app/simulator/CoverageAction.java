/*
 * Takes the per-process summary from the simulator's coverage registry and shows it in an
 * information dialog titled from the locale bundle.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;
import javax.swing.AbstractAction;

/**
 * Shows how many locations and edges of each process the trace has visited.
 */
public final class CoverageAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public CoverageAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		String text = SymbolicSimulator.getCovRegistry(simulator).summary();
		// The simulator is the dialog's parent, so the message appears over it.
		JOptionPane.showMessageDialog(simulator, text, AbstractSimulator.locale.getString("s_coverage"), JOptionPane.INFORMATION_MESSAGE);
	}
}
