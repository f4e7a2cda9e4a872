package app.simulator;

import com.talvitec.gui.verifier.Verification;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Moves the progress bar to the current step once a second.
 */
public class ElapsedTimeUpdater implements ActionListener {

	private final Verification verification;

	public ElapsedTimeUpdater(final Verification verification) {
		this.verification = verification;
	}

	public void actionPerformed(final ActionEvent e) {
		// This reads the current index on each tick, so the bar lags the engine by at most one
		// tick.
		Verification.getProgressBar(verification).setValue(Verification.getCurrentIndex(verification));
	}
}
