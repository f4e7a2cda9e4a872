/*
 * Renders each query as one line of text with a composite icon: the selection mark, painted only
 * for selected rows, followed by the icon for the query's result status. Icons are loaded once per
 * path and cached in a static map that all renderers share.
 */
package app.simulator;

import com.talvitec.gui.verifier.Verifier;
import com.talvitec.model.core2.Query;

import java.awt.Component;
import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * Shows a query's formula or comment, with the selection mark and the icon of its result status.
 */
public class QueryCellRenderer extends DefaultListCellRenderer {

	/** Icon paths by result status: 0 not checked, 1-4 satisfied to not satisfied, 5 error. */
	private static final String[] STATUS = { Verifier.UNKNOWN, Verifier.OKAY, Verifier.MAYBE_OKAY,
			Verifier.MAYBE_NOT_OKAY, Verifier.NOT_OKAY, Verifier.NOT_OKAY };
	private static final HashMap<String, Icon> icons = new HashMap<>();

	private final Verifier verifier;

	public QueryCellRenderer(final Verifier verifier) {
		this.verifier = verifier;
	}

	private static Icon icon(final String path) {
		return icons.computeIfAbsent(path, IconScaler::loadIconByName);
	}

	@Override
	public Component getListCellRendererComponent(final JList list, final Object value, final int index,
			final boolean selected, final boolean focus) {
		final Query q = (Query) value;
		// Blank text becomes a single space so the row keeps a text height; line breaks become
		// spaces so each query stays on one line.
		final String text = Verifier.isQueryVisible(verifier) ? q.getFormula() : q.getComment();
		super.getListCellRendererComponent(list, text.trim().isEmpty() ? " " : text.replace('\n', ' '), index,
				selected, focus);
		// The status indexes STATUS, so it must lie between 0 and 5.
		final int status = q.getResult().getStatus();
		final Icon mark = icon(Verifier.SELECT);
		final Icon result = icon(STATUS[status]);
		setIcon(new Icon() {
			public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
				if (selected) {
					mark.paintIcon(c, g, x, y);
				}
				// The result icon always starts after the mark's width plus 2 pixels, even when
				// the mark is not painted, so result icons line up across rows.
				result.paintIcon(c, g, x + mark.getIconWidth() + 2, y);
			}

			public int getIconWidth() {
				return mark.getIconWidth() + 2 + result.getIconWidth();
			}

			public int getIconHeight() {
				return Math.max(mark.getIconHeight(), result.getIconHeight());
			}
		});
		return this;
	}
}
