package com.talvitec.model.system.symbolic;

import com.talvitec.model.system.SystemLocation;

/**
 * A symbolic state: one location per process, the variable values and a clock zone.
 */
public class SymbolicState {

	private final SystemLocation[] locations;
	private final int[] variables;
	private final Polyhedron polyhedron;

	/**
	 * locations follow the system's process order and variables its variable order. The arrays are
	 * stored as given.
	 */
	public SymbolicState(SystemLocation[] locations, int[] variables, Polyhedron polyhedron) {
		this.locations = locations;
		this.variables = variables;
		this.polyhedron = polyhedron;
	}

	public SystemLocation[] getLocations() {
		return locations;
	}

	public int[] getVariableValues() {
		return variables;
	}

	public Polyhedron getPolyhedron() {
		return polyhedron;
	}
}
