/*
 * Hides and disposes the progress dialog, then repaints the verifier.
 */
package app.simulator;

import com.talvitec.gui.verifier.Verification;

/**
 * Closes the progress dialog when the verification has ended.
 */
public class VerificationFinishTask implements Runnable {

	private final Verification verification;

	public VerificationFinishTask(final Verification verification) {
		this.verification = verification;
	}

	public void run() {
		verification.dialog.setVisible(false);
		verification.dialog.dispose();
		// The slot is cleared only if it still holds this verification, so a newer run keeps its
		// place.
		if (verification.verifier.verification == verification) {
			verification.verifier.verification = null;
		}
		verification.verifier.repaint();
	}
}
