package app.simulator;

import com.talvitec.gui.verifier.Verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Imports a query file; the dialog starts at the model's sibling query file.
 */
public class ImportQueriesAction extends AbstractAction {

	private final Verifier verifier;

	public ImportQueriesAction(final Verifier verifier) {
		super();

		this.verifier = verifier;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// The remembered query file is passed along as the starting point of the import.
		Verifier.importQueriesFrom(verifier, verifier.getQueryFile());
	}
}
