/*
 * Moves the choice list selection up one row and scrolls it into view, stopping at row 0. With no
 * selection it also picks row 0; with an empty list 0 is not below size 0, so nothing happens.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.JList;
import javax.swing.AbstractAction;

/**
 * Moves the selection of the choice list one row up.
 */
public final class SelectPrevAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public SelectPrevAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JList list = SymbolicSimulator.getChoiceList(simulator);
		int i = Math.max(0, list.getSelectedIndex() - 1);
		if (i < list.getModel().getSize()) {
			list.setSelectedIndex(i);
			list.ensureIndexIsVisible(i);
		}
	}
}
