/*
 * A reversible bulk append: execute adds each query of added to the end of target, and undo
 * removes each again.
 */
package com.talvitec.model.core2;

/**
 * Appends the queries of one list to another.
 */
public class AppendQueriesCommand implements Command
{
	private final QueryList target, added;

	public AppendQueriesCommand(QueryList target, QueryList added)
	{
		this.target = target;
		this.added = added;
	}

	public void execute()
	{
		for (Query q : added) {
			target.add(q);
		}
	}

	public void undo()
	{
		for (Query q : added) {
			target.remove(q);
		}
	}
}
