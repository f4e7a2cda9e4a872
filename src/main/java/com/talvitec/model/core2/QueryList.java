package com.talvitec.model.core2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * The queries of a document, with their own undo history.
 */
public class QueryList implements Iterable<Query>
{
	private final ArrayList<Query> queries = new ArrayList<>();
	private final ArrayList<QueryListListener> listeners = new ArrayList<>();
	/**
	 * This list's own undo history.
	 */
	private final CommandManager commandManager = new CommandManager();

	public Query get(int index)
	{
		return queries.get(index);
	}

	public int indexOf(Query query)
	{
		return queries.indexOf(query);
	}

	public int size()
	{
		return queries.size();
	}

	public boolean isEmpty()
	{
		return queries.isEmpty();
	}

	/** True when every formula and comment is blank, also when there are no queries. */
	public boolean isBlank()
	{
		for (Query q : queries) {
			if (!q.getFormula().isBlank() || !q.getComment().isBlank()) {
				return false;
			}
		}
		return true;
	}

	public Iterator<Query> iterator()
	{
		// A read-only view: changes go through add, insert and remove, so the listeners are told.
		return Collections.unmodifiableList(queries).iterator();
	}

	public void add(Query query)
	{
		// With three queries, the new one is reported at index 3.
		insert(query, queries.size());
	}

	public void insert(Query query, int index)
	{
		// index must lie in 0..size(); any other value throws before the listeners are told.
		queries.add(index, query);
		for (QueryListListener l : snapshot()) {
			l.queryAdded(query, index);
		}
	}

	public void remove(Query query)
	{
		// Looked up by equals; an absent query is ignored.
		int index = queries.indexOf(query);
		if (index >= 0) {
			remove(index);
		}
	}

	public void remove(int index)
	{
		// Listeners get the removed query and the index it had.
		Query query = queries.remove(index);
		for (QueryListListener l : snapshot()) {
			l.queryRemoved(query, index);
		}
	}

	/** Removes from the end, so each notified index is still valid. */
	public void removeAll()
	{
		while (!queries.isEmpty()) {
			remove(queries.size() - 1);
		}
	}

	public CommandManager getCommandManager()
	{
		return commandManager;
	}

	public void addQueryListListener(QueryListListener listener)
	{
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/* The listeners, last registered first. */
	private ArrayList<QueryListListener> snapshot()
	{
		// A copy, so listeners may register others while being notified.
		ArrayList<QueryListListener> copy = new ArrayList<>(listeners);
		Collections.reverse(copy);
		return copy;
	}
}
