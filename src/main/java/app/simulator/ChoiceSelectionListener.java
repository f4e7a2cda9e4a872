/*
 * Turns every selection change in the symbolic simulator's choice list into a view update request
 * on the simulator; the event itself is not read.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Shows the transition selected in the choice list.
 */
public final class ChoiceSelectionListener implements ListSelectionListener {
	private final SymbolicSimulator simulator;

	public ChoiceSelectionListener(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void valueChanged(ListSelectionEvent e) {
		SymbolicSimulator.requestViewUpdate(simulator);
	}
}
