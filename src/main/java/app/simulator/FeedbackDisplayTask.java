/*
 * Puts an engine message text into the verification's note label when run.
 */
package app.simulator;

import com.talvitec.gui.verifier.Verification;

/**
 * Shows a message of the engine on the progress dialog.
 */
public class FeedbackDisplayTask implements Runnable {

	private final Verification verification;
	private final String message;

	public FeedbackDisplayTask(final Verification verification, final String message) {
		this.verification = verification;
		this.message = message;
	}

	public void run() {
		Verification.getNoteLabel(verification).setText(message);
		// The dialog is packed only when the new text needs more width than it has, so a shorter
		// message never shrinks it.
		if (verification.dialog.getPreferredSize().width > verification.dialog.getWidth()) {
			verification.dialog.pack();
		}
	}
}
