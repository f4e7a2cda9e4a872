/*
 * Rebuilds a symbolic trace by replaying a text file on the system. After a fixed header line,
 * each non-blank line names the edges of one step. The matching successor of the current state is
 * found with a fresh Engine and appended. Engine failures and unmatched lines become
 * ProtocolException.
 */
package com.talvitec.engine;

import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.symbolic.SymbolicState;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads an .xtr trace (TraceWriter's format) by replaying its steps on the given system.
 */
public class Parser {

	private final InputStream in;

	public Parser(InputStream in) {
		this.in = in;
	}

	/** The trace as SymbolicTransitions, the initial pseudo-transition first. */
	public ArrayList parseXTRTrace(TalvitecSystem system) throws IOException, ProtocolException {
		final BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// The first line must equal the header exactly; an empty stream reads null and is rejected
		// as well.
		if (!TraceWriter.HEADER.equals(r.readLine())) {
			throw new ProtocolException("Not a trace file.");
		}
		final Engine engine = new Engine();
		final ArrayList<SymbolicTransition> trace = new ArrayList<>();
		try {
			SymbolicState s = engine.getSymbolicInitialState(system);
			// The initial state is wrapped in a transition with no source and no edges, which is
			// the pseudo-transition the symbolic trace model expects first.
			trace.add(new SymbolicTransition(null, null, s));
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				if (line.trim().isEmpty()) {
					continue;
				}
				SymbolicTransition next = null;
				// Each successor's edge key is compared with the trimmed line; if several match,
				// the last one wins.
				for (SymbolicTransition t : engine.getSymbolicTransitions(system, s)) {
					if (TraceWriter.key(t.getEdges()).equals(line.trim())) {
						next = t;
					}
				}
				if (next == null) {
					throw new ProtocolException("No such transition: " + line);
				}
				trace.add(next);
				// The chosen target becomes the state whose successors the next line is matched
				// against.
				s = next.getTarget();
			}
		} catch (EngineException | CannotEvaluateException e) {
			throw new ProtocolException(e.getMessage());
		}
		return trace;
	}
}
