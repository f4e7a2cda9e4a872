package app.simulator;

import com.talvitec.gui.verifier.Verification;
import com.talvitec.engine.QueryResult;

import java.util.ArrayList;

/**
 * Shows the run of a simulate query in the concrete simulator and brings its tab to the front.
 */
public class SmcTraceDisplayTask implements Runnable {

	private final Verification verification;
	private final String message;
	private final ArrayList records;
	private final int length;

	public SmcTraceDisplayTask(final Verification verification, final String message, final QueryResult result, final ArrayList records, final int length) {
		this.verification = verification;
		this.message = message;
		this.records = records;
		this.length = length;
	}

	public void run() {
		// The message is shown first, and synchronously, within this same task.
		new FeedbackDisplayTask(verification, message).run();
		// The run goes in before the tab is shown, or activating the tab would reset it.
		verification.concreteSimulator.loadTrace(records, length);
		verification.inspector.showTab(verification.concreteSimulator);
	}
}
