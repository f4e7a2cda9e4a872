/*
 * Toggles replay: when the caller timer is non-null, the running auto-play is stopped; otherwise
 * replay starts from the selection.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Replays the trace from the selection, or stops the running auto-play.
 */
public final class ReplayAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public ReplayAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (SymbolicSimulator.getCaller(simulator) != null)
			SymbolicSimulator.stopAutoPlay(simulator);
		else
			SymbolicSimulator.startReplay(simulator);
	}
}
