package com.talvitec.model.core2;

/**
 * An edit of a query's formula and comment.
 */
public class SetQueryCommand implements Command
{
	private final Query query;
	private final String oldFormula, oldComment;
	private String formula, comment;

	public SetQueryCommand(Query query, String oldFormula, String oldComment, String newFormula, String newComment)
	{
		this.query = query;
		this.oldFormula = oldFormula;
		this.oldComment = oldComment;
		this.formula = newFormula;
		this.comment = newComment;
	}

	public Query getQueryProperty()
	{
		return query;
	}

	/** Merges a later edit into this command. */
	public void setText(String formula, String comment)
	{
		// The old texts stay, so one undo reverts the whole merged edit.
		this.formula = formula;
		this.comment = comment;
	}

	/** Notifies nothing when the query already holds the new texts (the first execution). */
	public void execute()
	{
		query.set(formula, comment, true);
	}

	public void undo()
	{
		// Passes external true, so the editors know the change comes from outside them.
		query.set(oldFormula, oldComment, true);
	}
}
