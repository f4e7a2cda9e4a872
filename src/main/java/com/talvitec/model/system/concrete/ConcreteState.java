/*
 * One point of a concrete run: absolute time, one location per process, variable values, clock
 * values and the limit the current invariants place on delay. The constructor stores the arrays it
 * is given and the getters return them directly, so a change made through a getter also shows in
 * this state. traceFormat prints the locations, variables and clocks, followed by "@" and the
 * time.
 */
package com.talvitec.model.system.concrete;

import com.talvitec.model.system.SystemLocation;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * A concrete state: absolute time, locations, variable and clock values.
 */
public class ConcreteState {

	private final BigDecimal time;
	private final SystemLocation[] locations;
	private final int[] variables;
	private final BigDecimal[] clocks;
	private final Limit invariant;

	public ConcreteState(BigDecimal time, SystemLocation[] locations, int[] variables, BigDecimal[] clocks, Limit invariant) {
		this.time = time;
		this.locations = locations;
		this.variables = variables;
		this.clocks = clocks;
		this.invariant = invariant;
	}

	public BigDecimal getTime() {
		return time;
	}

	public SystemLocation[] getLocations() {
		return locations;
	}

	/** The longest delay the invariants of the current locations allow. */
	public Limit getInvariant() {
		return invariant;
	}

	public int[] getVariableValues() {
		return variables;
	}

	public BigDecimal[] getClockValues() {
		return clocks;
	}

	public String traceFormat() {
		// Arrays.toString calls SystemLocation.toString, so each location prints as
		// "Process.Location", for example P1.A.
		return "(" + Arrays.toString(locations) + " " + Arrays.toString(variables) + " " + Arrays.toString(clocks) + ") @" + time;
	}
}
