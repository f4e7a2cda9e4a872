package app.simulator;

import com.talvitec.gui.verifier.Verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Starts a fresh list holding one blank query and forgets the remembered query file.
 */
public class NewQueriesAction extends AbstractAction {

	private final Verifier verifier;

	public NewQueriesAction(final Verifier verifier) {
		super();

		this.verifier = verifier;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// Clearing and adding run inside one record call, so they form a single recorded edit,
		// which leaves exactly one blank query.
		QueryListEditCommand.record(Verifier.getQueryList2(verifier), () -> {
			Verifier.getQueryList2(verifier).removeAll();
			Verifier.addQuery(verifier);
		});
		// The file reset is outside the recorded edit.
		Verifier.getQFile(verifier).reset();
	}
}
