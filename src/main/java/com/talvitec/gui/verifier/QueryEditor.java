/*
 * Edits a query's formula and comment in two text areas laid out from an XML view. setQuery moves
 * the listener registration from the old Query to the new one, then either fills and enables the
 * areas or, for null, clears and disables them. queryChanged refills the areas only for changes
 * marked external. A shared focus listener and per-area document listeners are attached in the
 * constructor. The static accessors give those listeners the query, the areas and the
 * updatingFromQuery flag, which is false only while showQuery is refilling the areas.
 */
package com.talvitec.gui.verifier;

import com.talvitec.model.core2.Query;
import com.talvitec.model.core2.QueryListener;

import app.simulator.CommentChangeListener;
import app.simulator.EditorFocusListener;
import app.simulator.FormulaChangeListener;
import app.simulator.XmlViewLoader;

/**
 * Editor for the formula and comment of a query
 */
public class QueryEditor extends javax.swing.JPanel implements QueryListener
{
	private javax.swing.JTextArea formulaEditor;
	private javax.swing.JTextArea commentEditor;

	private Query query;

	/* Texts captured from the editors */
	String formulaText, commentText;
	boolean textChanged;

	/* False while the editors are being filled from the Query object. */
	private boolean updatingFromQuery = true;

	public QueryEditor()
	{
		super();

		XmlViewLoader loader = new XmlViewLoader(this);

		// formulaEditor and commentEditor are never assigned in this class, so this loaded view
		// must supply them before the lines below use them.
		loader.insert("xml/QueryEditor.xml", this);

		EditorFocusListener editorFocusListener = new EditorFocusListener (this);

		java.awt.Font font = javax.swing.UIManager.getFont("TextField.font");
		// Same size as the look-and-feel text field font, but monospaced.
		java.awt.Font new_font = new java.awt.Font("Monospaced", java.awt.Font.PLAIN, font.getSize());

		formulaEditor.addFocusListener(editorFocusListener);
		formulaEditor.setFont(new_font);
		commentEditor.addFocusListener(editorFocusListener);
		commentEditor.setFont(new_font);

		formulaEditor.getDocument().addDocumentListener(new FormulaChangeListener(this));
		commentEditor.getDocument().addDocumentListener(new CommentChangeListener(this));
	}

	public final void captureTexts()
	{
		formulaText = formulaEditor.getText();
		commentText = commentEditor.getText();
		// Set on every capture, whether or not the text actually differs from the query.
		textChanged = true;
	}

	public final void setQuery(Query query)
	{
		// Detaching first stops the previous query from refreshing this editor after the switch.
		if (this.query != null)	{
			this.query.removeQueryListener(this);
		}

		this.query = query;

		if (query != null) {
			query.addQueryListener(this);
			showQuery();
		} else {
			this.formulaEditor.setText("");
			this.commentEditor.setText("");
			this.formulaEditor.setEnabled(false);
			this.commentEditor.setEnabled(false);
		}
	}

	private void showQuery()
	{
		// setText fires the document listeners synchronously, so they see the flag as false during
		// this refill; it is restored afterwards.
		updatingFromQuery = false;
		this.formulaEditor.setText(query.getFormula());
		this.commentEditor.setText(query.getComment());
		this.formulaEditor.setEnabled(true);
		this.commentEditor.setEnabled(true);
		updatingFromQuery = true;
	}

	public void queryChanged(Query p, boolean external)
	{
		// A change made in the editors themselves is not copied back into them.
		if (external)
			showQuery();
	}


	/* Some accessors used by the listeners */

	public static Query getQuery(QueryEditor editor)
	{
		return editor.query;
	}

	public static boolean isUpdatingFromQuery(QueryEditor editor)
	{
		return editor.updatingFromQuery;
	}

	public static javax.swing.JTextArea getFormulaEditor(QueryEditor editor)
	{
		return editor.formulaEditor;
	}

	public static javax.swing.JTextArea getCommentEditor(QueryEditor editor)
	{
		return editor.commentEditor;
	}
}
