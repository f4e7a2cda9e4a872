package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Turns the marking of visited locations and edges on or off, after the inspector's check item.
 */
public final class MarkVisitedAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public MarkVisitedAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The check item's current state is read rather than toggled, so the action follows the
		// menu.
		boolean on = simulator.inspector.markVisited.isSelected();
		SymbolicSimulator.getCovRegistry(simulator).setEnabled(on);
		// The coverage action is usable only while marking is on.
		simulator.coverageAction.setEnabled(on);
	}
}
