/*
 * Reacts to list selection changes in one of two modes chosen by the constructor: with a simulator
 * it requests a choice update unless the simulator is ignoring events, otherwise it shows coverage
 * for the selected trace index.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.gui.yggdrasil.Yggdrasil;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class TraceSelectionListener implements ListSelectionListener {
	private Yggdrasil yggdrasil;

	public TraceSelectionListener(Yggdrasil yggdrasil) {
		this.yggdrasil = yggdrasil;
	}

	private SymbolicSimulator simulator;

	public TraceSelectionListener(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void valueChanged(ListSelectionEvent event) {
		if (simulator != null) {
			// Also a cleared selection updates the choices.
			if (!SymbolicSimulator.isIgnore(simulator))
				SymbolicSimulator.requestChoiceUpdate(simulator);
			return;
		}
		int index;
		// -1 means nothing is selected, so a cleared selection leaves the coverage view as it is.
		if ((index = ((JList) event.getSource()).getSelectedIndex()) != -1) {
			Yggdrasil.showCoverage(yggdrasil, index);
		}
	}
}
