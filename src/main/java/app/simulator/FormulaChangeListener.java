package app.simulator;

import com.talvitec.gui.verifier.QueryEditor;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Copies the typed formula into the edited query; changes made while the editor is filled from the
 * query are not copied.
 */
public class FormulaChangeListener implements DocumentListener {

	private final QueryEditor editor;

	public FormulaChangeListener(final QueryEditor editor) {
		this.editor = editor;
	}

	public void insertUpdate(final DocumentEvent e) {
		update();
	}

	public void removeUpdate(final DocumentEvent e) {
		update();
	}

	/**
	 * Plain documents fire this only for attribute changes, which leave the formula text
	 * unchanged.
	 */
	public void changedUpdate(final DocumentEvent e) {
	}

	private void update() {
		// The query can be null, so it is checked before the formula is copied into it.
		if (QueryEditor.isUpdatingFromQuery(editor) && QueryEditor.getQuery(editor) != null) {
			QueryEditor.getQuery(editor).setFormula(QueryEditor.getFormulaEditor(editor).getText());
		}
	}
}
