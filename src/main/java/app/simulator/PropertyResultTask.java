package app.simulator;

import com.talvitec.gui.verifier.Verification;
import com.talvitec.engine.QueryResult;
import com.talvitec.model.core2.Query;

/**
 * Reports the result of a property in the status area and stores it in the query.
 */
public class PropertyResultTask implements Runnable {

	private final Verification verification;
	private final Query property;
	private final QueryResult result;

	public PropertyResultTask(final Verification verification, final Query property, final QueryResult result) {
		this.verification = verification;
		this.property = property;
		this.result = result;
	}

	/**
	 * The result is stored before the repaint so that the new status icon is drawn.
	 */
	public void run() {
		Verification.finishProperty(verification, property, result);
		// Setting a result does not notify the list, so the icons change only on a repaint.
		verification.verifier.repaint();
	}
}
