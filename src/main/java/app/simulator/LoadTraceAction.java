/*
 * Action that asks the symbolic simulator to load a trace from a file.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Loads a trace file into the symbolic simulator.
 */
public final class LoadTraceAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public LoadTraceAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// Loading is done entirely by the simulator's static loadTrace.
		SymbolicSimulator.loadTrace(simulator);
	}
}
