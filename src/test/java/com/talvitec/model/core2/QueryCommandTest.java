/*
 * Checks the undo and redo of query commands on their own: an edit recorded after the editor
 * already applied it, and appending a list of queries. Listener events are logged as strings, so
 * their order and flags are asserted exactly.
 */
package com.talvitec.model.core2;

import static org.junit.Assert.*;

import java.util.ArrayList;
import org.junit.Test;

public class QueryCommandTest
{
	@Test
	public void setQueryUndoRedoNotifiesOnlyRealChangesLastListenerFirst()
	{
		QueryList list = new QueryList();
		Query q = new Query("A[] x < 3", "old");
		list.add(q);
		ArrayList<String> events = new ArrayList<>();
		q.addQueryListener((p, external) -> events.add("first " + external));
		q.addQueryListener((p, external) -> events.add("second " + external));
		// The editor changes the query first, then the change is recorded.
		q.setFormula("A[] x < 4");
		CommandManager cm = list.getCommandManager();
		cm.execute(new SetQueryCommand(q, "A[] x < 3", "old", q.getFormula(), q.getComment()));
		// Listeners are told last-registered first, with external false when the command is
		// executed.
		assertEquals("[second false, first false]", events.toString());
		q.setComment("new");
		((SetQueryCommand) cm.getLastCommand()).setText(q.getFormula(), q.getComment());
		events.clear();
		cm.undo();
		assertEquals("A[] x < 3", q.getFormula());
		assertEquals("old", q.getComment());
		assertEquals("[second true, first true]", events.toString());
		// Undoing the only command leaves no last command to amend, while redo still restores the
		// newer formula and comment.
		assertNull(cm.getLastCommand());
		cm.redo();
		assertEquals("A[] x < 4", q.getFormula());
		assertEquals("new", q.getComment());
	}

	@Test
	public void appendQueriesUndoRedo()
	{
		QueryList target = new QueryList(), added = new QueryList();
		target.add(new Query("E<> P.A", ""));
		added.add(new Query("E<> P.B", ""));
		added.add(new Query("E<> P.C", ""));
		ArrayList<String> events = new ArrayList<>();
		target.addQueryListListener(new QueryListListener() {
			public void queryAdded(Query q, int i) { events.add("+" + q + "@" + i); }
			public void queryRemoved(Query q, int i) { events.add("-" + q + "@" + i); }
		});
		CommandManager cm = target.getCommandManager();
		cm.execute(new AppendQueriesCommand(target, added));
		assertEquals(3, target.size());
		assertEquals("E<> P.C", target.get(2).getFormula());
		cm.undo();
		assertEquals(1, target.size());
		assertEquals("E<> P.A", target.get(0).getFormula());
		// Both removals are at index 1 because removing P.B shifts P.C down to 1.
		assertEquals("[+E<> P.B@1, +E<> P.C@2, -E<> P.B@1, -E<> P.C@1]", events.toString());
		cm.redo();
		assertEquals(3, target.size());
		assertFalse(target.isBlank());
	}
}
