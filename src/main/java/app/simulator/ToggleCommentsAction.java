/*
 * Flips the verifier's query list between formulas and comments, relabels the toggle button to
 * offer the other view, and repaints the list.
 */
package app.simulator;

import com.talvitec.gui.verifier.Verifier;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Switches the query list between formulas and comments.
 */
public class ToggleCommentsAction extends AbstractAction {

	private final Verifier verifier;

	public ToggleCommentsAction(final Verifier verifier) {
		super();

		this.verifier = verifier;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// The returned flag picks the label: true gives the show-comments text, false the
		// show-queries one.
		final boolean visible = Verifier.setQueryVisible(verifier, !Verifier.isQueryVisible(verifier));
		Verifier.getToggle(verifier).setText(Verifier.getResourceBundle().getString(visible ? "v_showComments" : "v_showQueries"));
		Verifier.getQueryJList(verifier).repaint();
	}
}
