/*
 * Pairs a template edge with the process that owns it and the edge's index in that process.
 * toString joins the two names with ": ", so a process named P1 with an edge named e prints as
 * "P1: e".
 */
package com.talvitec.model.system;

import com.talvitec.model.core2.Edge;

/**
 * An edge of one process; index is its position in Process.getEdges().
 */
public class SystemEdge {

	private final Process process;
	private final Edge edge;
	private final int index;

	public SystemEdge(Process process, Edge edge, int index) {
		this.process = process;
		this.edge = edge;
		this.index = index;
	}

	public Edge getEdge() {
		return edge;
	}

	public Process getProcess() {
		return process;
	}

	public String getProcessName() {
		return process.getName();
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		return process.getName() + ": " + edge.getName();
	}
}
