/*
 * Serializes a trace of symbolic transitions as UTF-8 text. It writes a header line, then one line
 * per transition that has edges.
 */
package com.talvitec.engine;

import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The .xtr writer: a header, then per step its edges as "Process:edgeIndex".
 */
public class TraceWriter {

	static final String HEADER = "talvitec-trace 1";

	/**
	 * Every element must be a SymbolicTransition or the cast throws. Transitions with null edges
	 * write no line. The stream is flushed but not closed.
	 */
	public static void write(List trace, OutputStream out) throws IOException {
		final Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		w.write(HEADER + "\n");
		for (Object o : trace) {
			final SystemEdgeSelect[] edges = ((SymbolicTransition) o).getEdges();
			if (edges != null) {
				w.write(key(edges) + "\n");
			}
		}
		w.flush();
	}

	static String key(SystemEdgeSelect[] edges) {
		// Edges (P, 2) and (Q, 0) give the line "P:2 Q:0".
		return Arrays.stream(edges).map(e -> e.getProcessName() + ":" + e.getIndex()).collect(Collectors.joining(" "));
	}
}
