package app.simulator;

import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * The transitions leaving the current symbolic state.
 */
public class ChoiceListModel extends AbstractListModel {
	public final ArrayList transitions;

	public ChoiceListModel(ArrayList transitions) {
		this.transitions = transitions;
	}

	@Override
	public int getSize() {
		return transitions.size();
	}

	@Override
	public Object getElementAt(int i) {
		return transitions.get(i);
	}

	public SymbolicTransition getTransition(int i) {
		return (SymbolicTransition)transitions.get(i);
	}

	/** The choice with the same edges as t (trace and choices are different objects), or -1. */
	public int indexOf(SymbolicTransition t) {
		// A null transition, or the initial transition with no edges, never matches.
		if (t == null || t.getEdges() == null)
			return -1;
		for (int i = 0; i < transitions.size(); i++) {
			// Edges are compared position by position by identity. The same edges in another order
			// do not match.
			SystemEdgeSelect[] a = getTransition(i).getEdges(), b = t.getEdges();
			boolean same = a.length == b.length;
			for (int j = 0; same && j < a.length; j++)
				same = a[j].getEdge() == b[j].getEdge();
			// The first matching choice wins.
			if (same)
				return i;
		}
		return -1;
	}
}
