package app.simulator;

import com.talvitec.gui.verifier.Verifier;
import com.talvitec.gui.verifier.Verification;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;

/**
 * Checks the selected queries in the progress dialog.
 */
public class CheckQueryAction extends AbstractAction {

	private final Verifier verifier;

	public CheckQueryAction(final Verifier verifier) {
		super();

		this.verifier = verifier;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// With nothing selected, no verification is created or submitted.
		final ArrayList queries = verifier.getSelectedQueries();
		if (queries.isEmpty()) {
			return;
		}
		final Verification verification = new Verification(Verifier.getInspector(verifier), queries, null);
		// The verification is stored before submitting, so it is reachable while the engine runs
		// it.
		verifier.verification = verification;
		Verifier.getInspector(verifier).engine.submit(verification);
		// Shown after the submit: the modal loop runs the task that closes it at the end.
		verification.dialog.setVisible(true);
	}
}
