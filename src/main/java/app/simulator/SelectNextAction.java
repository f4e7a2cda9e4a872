/*
 * Moves the choice list selection down one row and scrolls it into view, stopping at the last row.
 * With no selection it picks row 0; with an empty list the index is -1 and nothing happens.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.JList;
import javax.swing.AbstractAction;

/**
 * Moves the selection of the choice list one row down.
 */
public final class SelectNextAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public SelectNextAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JList list = SymbolicSimulator.getChoiceList(simulator);
		int i = Math.min(list.getModel().getSize() - 1, list.getSelectedIndex() + 1);
		if (i >= 0) {
			list.setSelectedIndex(i);
			list.ensureIndexIsVisible(i);
		}
	}
}
