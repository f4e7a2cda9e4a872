package com.talvitec.model.system;

import com.talvitec.model.core2.Location;

/**
 * A location of one process; index is its position in the template's location list.
 */
public class SystemLocation {

	private final Process process;
	private final Location location;
	private final int index;

	/**
	 * index must match the location's position in the template's location list.
	 */
	public SystemLocation(Process process, Location location, int index) {
		this.process = process;
		this.location = location;
		this.index = index;
	}

	public Location getLocation() {
		return location;
	}

	public String getProcessName() {
		return process.getName();
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String toString() {
		// Prints as "P1.A". ConcreteState.traceFormat calls this through Arrays.toString.
		return process.getName() + "." + location.getName();
	}
}
