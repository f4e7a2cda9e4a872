package app.simulator;

import com.talvitec.gui.verifier.Verifier;
import com.talvitec.model.core2.QueryList;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JList;

/**
 * Removes the selected queries; the next query becomes selected.
 */
public class DeleteQueryAction extends AbstractAction {

	private final Verifier verifier;

	public DeleteQueryAction(final Verifier verifier) {
		super();

		this.verifier = verifier;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		final JList list = Verifier.getQueryJList(verifier);
		// Swing returns the selected indices in ascending order.
		final int[] rows = list.getSelectedIndices();
		final QueryList queries = Verifier.getQueryList2(verifier);
		QueryListEditCommand.record(queries, () -> {
			// Highest first, so the lower indices stay valid.
			for (int i = rows.length - 1; i >= 0; i--) {
				queries.remove(rows[i]);
			}
			// The list never ends empty.
			if (queries.isEmpty()) {
				Verifier.addQuery(verifier);
			} else if (rows.length > 0) {
				// The first removed row now holds the next remaining query. If the removed rows
				// were the last ones, the new last row is selected instead. In the example, row 2
				// is selected.
				list.setSelectedIndex(Math.min(rows[0], queries.size() - 1));
			}
		});
	}
}
