package com.talvitec.model.system;

import com.talvitec.model.core2.Edge;

/**
 * An edge in a transition; one object per edge, so choices compare by identity.
 */
public class SystemEdgeSelect extends SystemEdge {

	/**
	 * equals is not overridden, so two selects of the same edge are different choices.
	 */
	public SystemEdgeSelect(Process process, Edge edge, int index) {
		super(process, edge, index);
	}
}
