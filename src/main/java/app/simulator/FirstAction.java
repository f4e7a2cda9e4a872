/*
 * Action that jumps to the first trace row of whichever simulator it was built with, either a
 * concrete simulator or a symbolic one.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Selects the first row of either simulator's trace.
 */
public final class FirstAction extends AbstractAction {
	private ConcreteSimulator concrete;
	private SymbolicSimulator symbolic;

	public FirstAction(ConcreteSimulator simulator) {
		concrete = simulator;
	}

	public FirstAction(SymbolicSimulator simulator) {
		symbolic = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Only the field for the constructor that was used is assigned. The concrete simulator
		// handles its first row itself; the symbolic one is sent to index 0 only when its trace
		// has at least one row.
		if (concrete != null)
			concrete.first();
		else if (symbolic.getTraceModel().getSize() > 0)
			SymbolicSimulator.selectTraceIndex(symbolic, 0);
	}
}
