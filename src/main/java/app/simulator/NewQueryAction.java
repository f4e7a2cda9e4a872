package app.simulator;

import com.talvitec.gui.verifier.Verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Inserts a blank query at the top of the list and selects it.
 */
public class NewQueryAction extends AbstractAction {

	private final Verifier verifier;

	public NewQueryAction(final Verifier verifier) {
		super();

		this.verifier = verifier;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// The insertion goes through QueryListEditCommand.record like the other list edits.
		QueryListEditCommand.record(Verifier.getQueryList2(verifier), () -> Verifier.addQuery(verifier));
	}
}
