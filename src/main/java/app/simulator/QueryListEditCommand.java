package app.simulator;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Query;
import com.talvitec.model.core2.QueryList;

import java.util.ArrayList;

/**
 * Makes an Insert, Remove or New of the verifier undoable: holds the queries before and after it.
 */
public class QueryListEditCommand implements Command {

	private final QueryList list;
	private final ArrayList<Query> before, after;

	private QueryListEditCommand(final QueryList list, final ArrayList<Query> before) {
		this.list = list;
		this.before = before;
		// Built after the edit has run, so this holds the state after it.
		this.after = copy(list);
	}

	/** Runs the edit of the list and records it as one undo step. */
	public static void record(final QueryList list, final Runnable edit) {
		// The state before must be copied before the edit runs.
		final ArrayList<Query> before = copy(list);
		edit.run();
		// On this first execute, restore finds the list already equal to after and leaves it
		// alone.
		list.getCommandManager().execute(new QueryListEditCommand(list, before));
	}

	public void execute() {
		restore(after);
	}

	public void undo() {
		restore(before);
	}

	private void restore(final ArrayList<Query> queries) {
		// An equal list is left untouched, so repeating the current state changes nothing.
		if (!queries.equals(copy(list))) {
			list.removeAll();
			queries.forEach(list::add);
		}
	}

	private static ArrayList<Query> copy(final QueryList list) {
		final ArrayList<Query> l = new ArrayList<>();
		list.forEach(l::add);
		return l;
	}
}
