package app.simulator;

import com.talvitec.gui.verifier.QueryEditor;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Snapshots the editor texts when an editor gets the focus, so each focus session is a new undo
 * step.
 */
public class EditorFocusListener implements FocusListener {

	private final QueryEditor editor;

	public EditorFocusListener(final QueryEditor editor) {
		this.editor = editor;
	}

	public void focusGained(final FocusEvent e) {
		// The snapshot is taken on every focus gain, so text typed in one session forms a single
		// undo step.
		editor.captureTexts();
	}

	public void focusLost(final FocusEvent e) {
	}
}
