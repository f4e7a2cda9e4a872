/*
 * One entry of a concrete trace: the delay before the step, the edges that fired, and the state
 * reached. The first record of a trace has null edges, and for that record Arrays.toString prints
 * the edges as "null"; in other records each edge prints as "process: edge".
 */
package com.talvitec.model.system.concrete;

import com.talvitec.model.system.SystemEdgeSelect;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * A concrete trace step: delay, edges (null for the initial record), target.
 */
public class ConcreteTransitionRecord {

	private final BigDecimal delay;
	private final SystemEdgeSelect[] edges;
	private final ConcreteState target;

	public ConcreteTransitionRecord(BigDecimal delay, SystemEdgeSelect[] edges, ConcreteState target) {
		this.delay = delay;
		this.edges = edges;
		this.target = target;
	}

	public BigDecimal getDelay() {
		return delay;
	}

	public SystemEdgeSelect[] getEdges() {
		return edges;
	}

	public ConcreteState getTarget() {
		return target;
	}

	public String traceFormat() {
		return "delay " + delay + " " + Arrays.toString(edges);
	}
}
