/*
 * Runnable that switches the verification's progress bar to a determinate bar counting from 0 up
 * to the given number of steps.
 */
package app.simulator;

import com.talvitec.gui.verifier.Verification;

import javax.swing.JProgressBar;

/**
 * Makes the progress bar count the steps of the running property.
 */
public class LengthUpdateTask implements Runnable {

	private final Verification verification;
	private final int length;

	public LengthUpdateTask(final Verification verification, final int length) {
		this.verification = verification;
		this.length = length;
	}

	public void run() {
		final JProgressBar bar = Verification.getProgressBar(verification);
		// Leaving indeterminate mode makes the bar show value against maximum, starting from 0 of
		// length.
		bar.setIndeterminate(false);
		bar.setMaximum(length);
		bar.setValue(0);
	}
}
