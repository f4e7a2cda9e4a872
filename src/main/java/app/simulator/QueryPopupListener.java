/*
 * Opens the verifier's context menu on the query list. Both press and release are checked because,
 * depending on the platform, the popup trigger comes with one or the other. A pointer over an
 * unselected row first makes that row the only selection. A row already inside a multiple
 * selection leaves that selection as it is.
 */
package app.simulator;

import com.talvitec.gui.verifier.Verifier;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPopupMenu;

/**
 * Selects the query under the pointer and shows the verifier's actions in a popup menu.
 */
public class QueryPopupListener extends MouseAdapter {

	private final Verifier verifier;

	public QueryPopupListener(final Verifier verifier) {
		this.verifier = verifier;
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		popup(e);
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		popup(e);
	}

	private void popup(final MouseEvent e) {
		if (!e.isPopupTrigger()) {
			return;
		}
		final JList list = Verifier.getQueryJList(verifier);
		final int i = list.locationToIndex(e.getPoint());
		if (i >= 0 && !list.isSelectedIndex(i)) {
			list.setSelectedIndex(i);
		}
		final JPopupMenu menu = new JPopupMenu();
		add(menu, verifier.checkQueryAction, "v_check");
		add(menu, verifier.newQueryAction, "v_insert");
		add(menu, verifier.deleteQueryAction, "v_remove");
		add(menu, verifier.plotsAction, "v_plots");
		menu.addSeparator();
		add(menu, verifier.newQueriesAction, "v_newQueries");
		add(menu, verifier.importQueriesAction, "v_import");
		add(menu, verifier.exportQueriesAction, "v_export");
		menu.show(list, e.getX(), e.getY());
	}

	private static void add(final JPopupMenu menu, final Action action, final String key) {
		// Each item takes its text from the resource bundle key instead of the action's own name.
		menu.add(action).setText(Verifier.getResourceBundle().getString(key));
	}
}
