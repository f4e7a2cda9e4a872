package com.talvitec.model.core2;

import com.talvitec.engine.QueryResult;

import java.util.ArrayList;

/**
 * A formula to check, its comment and the result of the last check.
 */
public class Query
{
	private String formula, comment;
	/**
	 * Each query starts with a fresh result; set changes the texts but not the result.
	 */
	private QueryResult result = new QueryResult();
	private final ArrayList<QueryListener> listeners = new ArrayList<>();

	public Query()
	{
		this("", "");
	}

	public Query(String formula, String comment)
	{
		this.formula = formula;
		this.comment = comment;
	}

	public String getFormula()
	{
		return formula;
	}

	public String getComment()
	{
		return comment;
	}

	/** The formula on one line, for status messages. */
	public String getShortFormula()
	{
		// Trims, then joins the lines with single spaces: "E<> p\n   and q" becomes "E<> p and q".
		return formula.trim().replaceAll("\\s*\\R\\s*", " ");
	}

	/**
	 * Passes external false, as for an edit from the editors.
	 */
	public void setFormula(String formula)
	{
		set(formula, comment, false);
	}

	public void setComment(String comment)
	{
		set(formula, comment, false);
	}

	/**
	 * Sets both texts and notifies the listeners, the last registered first, only when a text
	 * changes: the editors call this from their document listeners, which must not be re-entered.
	 */
	public void set(String formula, String comment, boolean external)
	{
		// Neither text may be null.
		if (formula.equals(this.formula) && comment.equals(this.comment)) {
			return;
		}
		this.formula = formula;
		this.comment = comment;
		// A snapshot, as listeners may register others while being notified.
		ArrayList<QueryListener> snapshot = new ArrayList<>(listeners);
		for (int i = snapshot.size() - 1; i >= 0; i--) {
			snapshot.get(i).queryChanged(this, external);
		}
	}

	public QueryResult getResult()
	{
		return result;
	}

	/** Does not notify: listeners reset the result from queryChanged. */
	public void setResult(QueryResult result)
	{
		this.result = result;
	}

	public void addQueryListener(QueryListener listener)
	{
		// A listener added twice is kept once, so it is notified once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeQueryListener(QueryListener listener)
	{
		listeners.remove(listener);
	}

	@Override
	public String toString()
	{
		return formula;
	}
}
