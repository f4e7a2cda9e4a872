package app.simulator;

import com.talvitec.gui.verifier.Verification;
import com.talvitec.engine.QueryResult;

import java.util.ArrayList;

/**
 * Shows a diagnostic trace in the symbolic simulator and brings its tab to the front.
 */
public class TraceDisplayTask implements Runnable {

	private final Verification verification;
	private final String message;
	private final ArrayList transitions;
	private final int loop;

	public TraceDisplayTask(final Verification verification, final String message, final QueryResult result, final ArrayList transitions, final int loop) {
		this.verification = verification;
		this.message = message;
		this.transitions = transitions;
		this.loop = loop;
	}

	public void run() {
		// The feedback task runs inline, not queued, so the message is shown before the trace is
		// replaced.
		new FeedbackDisplayTask(verification, message).run();
		// The trace goes in before the tab is shown, or activating the tab would reset it.
		verification.simulator.setTrace(transitions, loop);
		verification.inspector.showTab(verification.simulator);
	}
}
