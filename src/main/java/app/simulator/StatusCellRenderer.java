/*
 * Renders each list value through one shared text area: the value's string becomes its text, and
 * the list's font and its normal or selection colours are copied over before the same area is
 * returned for every row.
 */
package app.simulator;

import com.talvitec.gui.verifier.Verifier;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;

/**
 * Shows a status line of the verifier, over several lines when it holds line breaks.
 */
public class StatusCellRenderer extends JTextArea implements ListCellRenderer {

	public StatusCellRenderer(final Verifier verifier) {
	}

	public Component getListCellRendererComponent(final JList list, final Object value, final int index,
			final boolean selected, final boolean focus) {
		final String s = String.valueOf(value);
		// Only one trailing line break is dropped, so a status ending in a newline gets no empty
		// last row.
		setText(s.endsWith("\n") ? s.substring(0, s.length() - 1) : s);
		setFont(list.getFont());
		setBackground(selected ? list.getSelectionBackground() : list.getBackground());
		setForeground(selected ? list.getSelectionForeground() : list.getForeground());
		return this;
	}
}
