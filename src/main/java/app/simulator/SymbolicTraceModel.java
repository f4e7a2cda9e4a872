package app.simulator;

import com.talvitec.engine.TraceWriter;
import com.talvitec.model.system.symbolic.SymbolicState;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The symbolic trace: transition 0 is the initial pseudo-transition. Row 2k shows the target of
 * transition k, row 2k+1 transition k+1.
 */
public class SymbolicTraceModel extends TraceModel {
	public CoverageProvider coverageProvider;
	private CoverageRegistry registry;
	private final ArrayList<SymbolicTransition> transitions = new ArrayList<>();

	public void setCoverageComputer(CoverageRegistry registry) {
		this.registry = registry;
	}

	public boolean isLast(int i) {
		return i == getSize() - 1;
	}

	/** At a state row the transition leading into it, at a transition row the row itself. */
	public SymbolicTransition getTransition(int i) {
		// A transition row and the state row after it map to the same k: rows 3 and 4 both give k
		// = 2, and row 0 gives 0, the initial pseudo-transition.
		int k = (i + 1) / 2;
		// Rows past the end give null rather than throwing.
		return k >= 0 && k < transitions.size() ? transitions.get(k) : null;
	}

	/** The int is a start or loop index of the caller's; the whole list is always shown. A new trace starts unvisited. */
	public void setTrace(ArrayList trace, int loop) {
		transitions.clear();
		cut(0);
		if (registry != null)
			registry.clear();
		for (Object t : trace)
			append((SymbolicTransition)t);
		// append fires nothing, so a single event covers every row, and none is fired for an empty
		// trace.
		if (!elements.isEmpty())
			fireIntervalAdded(this, 0, elements.size() - 1);
	}

	public void setInitialState(SymbolicState state) {
		ArrayList trace = new ArrayList();
		if (state != null)
			trace.add(new SymbolicTransition(null, null, state));
		setTrace(trace, 0);
	}

	/** Keeps the trace up to the state at stateRow and appends the transition. */
	public void addTransition(int stateRow, SymbolicTransition t) {
		// The state at stateRow is the target of transition stateRow / 2, so later transitions go:
		// stateRow 4 keeps transitions 0 to 2.
		if (stateRow / 2 + 1 < transitions.size())
			transitions.subList(stateRow / 2 + 1, transitions.size()).clear();
		// The rows after that state go too, keeping the rows in step with the transitions.
		cut(stateRow + 1);
		append(t);
		fireIntervalAdded(this, stateRow + 1, elements.size() - 1);
	}

	private void append(SymbolicTransition t) {
		// The first transition is the initial pseudo-transition; only its target becomes a row,
		// which keeps states at even rows.
		if (!transitions.isEmpty())
			elements.add(t);
		transitions.add(t);
		elements.add(t.getTarget());
	}

	public void save(OutputStream out) throws IOException {
		TraceWriter.write(transitions, out);
	}
}
