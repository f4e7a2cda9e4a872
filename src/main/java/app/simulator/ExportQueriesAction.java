/*
 * Delegates to the verifier's exportQueries on every trigger and ignores the event; the verifier
 * chooses the file and writes it.
 */
package app.simulator;

import com.talvitec.gui.verifier.Verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Saves the queries to a query file.
 */
public class ExportQueriesAction extends AbstractAction {

	private final Verifier verifier;

	public ExportQueriesAction(final Verifier verifier) {
		super();

		this.verifier = verifier;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		verifier.exportQueries();
	}
}
