package com.talvitec.model.system.symbolic;

import com.talvitec.model.system.SystemEdgeSelect;

/**
 * A step between symbolic states. Edges are null for the initial pseudo-transition; the target is
 * null for a disabled choice.
 */
public class SymbolicTransition {

	private final SymbolicState source, target;
	private final SystemEdgeSelect[] edges;

	/**
	 * The target is null for a disabled choice, so code that reads it must check first.
	 */
	public SymbolicTransition(SymbolicState source, SystemEdgeSelect[] edges, SymbolicState target) {
		this.source = source;
		this.edges = edges;
		this.target = target;
	}

	public SymbolicState getSource() {
		return source;
	}

	public SystemEdgeSelect[] getEdges() {
		return edges;
	}

	public SymbolicState getTarget() {
		return target;
	}
}
