package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Timer tick of the random auto-play: asks for one step in the next update.
 */
public final class RandomTimerListener implements ActionListener {
	private final SymbolicSimulator simulator;

	public RandomTimerListener(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// The step is only flagged here and carried out in the scheduled update.
		SymbolicSimulator.setDoRandomStep(simulator, true);
		SymbolicSimulator.scheduleUpdate(simulator);
	}
}
