/*
 * When the caller timer is null, a slider change does nothing here. Otherwise the timer takes the
 * simulator's current step delay, which applies from its next firing.
 */
package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Applies the slider's speed to a running auto-play timer.
 */
public final class SpeedChangeListener implements ChangeListener {
	private final SymbolicSimulator simulator;

	public SpeedChangeListener(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void stateChanged(ChangeEvent e) {
		Timer timer = SymbolicSimulator.getCaller(simulator);
		if (timer != null)
			timer.setDelay(SymbolicSimulator.getStepDelay(simulator));
	}
}
