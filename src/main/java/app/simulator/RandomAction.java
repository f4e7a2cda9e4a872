/*
 * Toggles random auto-play: when the caller timer is non-null, the running auto-play is stopped;
 * otherwise random simulation starts.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Starts random simulation, or stops the running auto-play.
 */
public final class RandomAction extends AbstractAction {
	private final SymbolicSimulator simulator;

	public RandomAction(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		if (SymbolicSimulator.getCaller(simulator) != null)
			SymbolicSimulator.stopAutoPlay(simulator);
		else
			SymbolicSimulator.startRandom(simulator);
	}
}
