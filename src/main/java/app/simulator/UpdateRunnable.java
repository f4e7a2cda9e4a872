package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

/**
 * The deferred update of the symbolic simulator. The flag is cleared first, so that a failing
 * update does not block later ones.
 */
public final class UpdateRunnable implements Runnable {
	private final SymbolicSimulator simulator;

	public UpdateRunnable(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void run() {
		// Clearing after performUpdate instead would leave the flag set when it throws, blocking
		// all later updates.
		SymbolicSimulator.setUpdating(simulator, false);
		simulator.performUpdate();
	}
}
