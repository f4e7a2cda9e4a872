package app.simulator;

import com.talvitec.gui.verifier.Verification;

/**
 * Shows that the property at the given index is being checked.
 */
public class PropertyStartTask implements Runnable {

	private final Verification verification;
	private final int index;

	public PropertyStartTask(final Verification verification, final int index) {
		this.verification = verification;
		this.index = index;
	}

	public void run() {
		// The index is passed as given; it is not range checked here.
		Verification.startProperty(verification, index);
	}
}
