/*
 * Action that jumps to the last trace row of whichever simulator it was built with, either a
 * concrete simulator or a symbolic one.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Selects the last row of either simulator's trace.
 */
public final class LastAction extends AbstractAction {
	private ConcreteSimulator concrete;
	private SymbolicSimulator symbolic;

	public LastAction(ConcreteSimulator simulator) {
		concrete = simulator;
	}

	public LastAction(SymbolicSimulator simulator) {
		symbolic = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The concrete simulator finds its own last row. For the symbolic one, an empty trace is
		// skipped; otherwise index size - 1 is selected, for example 4 for five rows.
		if (concrete != null)
			concrete.last();
		else if (symbolic.getTraceModel().getSize() > 0)
			SymbolicSimulator.selectTraceIndex(symbolic, symbolic.getTraceModel().getSize() - 1);
	}
}
