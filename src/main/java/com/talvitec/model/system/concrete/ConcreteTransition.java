package com.talvitec.model.system.concrete;

import com.talvitec.model.system.SystemEdgeSelect;

/**
 * A transition leaving a concrete state with its delay window (delays relative to the state).
 */
public class ConcreteTransition {

	private final SystemEdgeSelect[] edges;
	private final Limit start, end;
	private final boolean selectable;

	/**
	 * start and end are delays from the source state, not absolute times. selectable is false when
	 * a strategy excludes the choice.
	 */
	public ConcreteTransition(SystemEdgeSelect[] edges, Limit start, Limit end, boolean selectable) {
		this.edges = edges;
		this.start = start;
		this.end = end;
		this.selectable = selectable;
	}

	public SystemEdgeSelect[] getEdges() {
		return edges;
	}

	public Limit getStartSelect() {
		return start;
	}

	public Limit getEndSelect() {
		return end;
	}

	public boolean isSelectable() {
		return selectable;
	}
}
