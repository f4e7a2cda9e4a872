/*
 * Turns each trace row into one line of text and hands that to the default list renderer. States
 * show their location names in parentheses, and concrete ones add their time after @. Transitions
 * are indented and list their edges per process, and concrete records add their delay in brackets.
 * Any other value falls back to its string.
 */
package app.simulator;

import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.concrete.ConcreteState;
import com.talvitec.model.system.concrete.ConcreteTransitionRecord;
import com.talvitec.model.system.symbolic.SymbolicState;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Trace rows of both simulators: a state by its locations (and time), a transition by its edges
 * (and delay).
 */
public class TraceCellRenderer extends DefaultListCellRenderer {
	public TraceCellRenderer(AbstractSimulator simulator) {
		// one text row tall before any value, for the fixed cell height
		setText(" ");
	}

	private static String locations(SystemLocation[] locs) {
		StringBuilder b = new StringBuilder("(");
		// b.length() > 1 tells whether a name already follows the opening parenthesis, so
		// locations A and B give (A, B) and an empty array gives ().
		for (SystemLocation l : locs)
			b.append(b.length() > 1 ? ", " : "").append(l.getLocation().getName());
		return b.append(')').toString();
	}

	/** process: source -> target {labels}, joined for a synchronisation. */
	public static String edges(SystemEdgeSelect[] edges) {
		StringBuilder b = new StringBuilder();
		// Edges are joined by semicolons, and an empty labels string adds no braces, e.g. "P: e1;
		// Q: e2" when neither edge has labels.
		for (SystemEdgeSelect e : edges) {
			String l = ProcessCanvas.labels(e.getEdge());
			b.append(b.length() > 0 ? "; " : "").append(e.getProcessName()).append(": ").append(e.getEdge().getName())
				.append(l.isEmpty() ? "" : " {" + l + "}");
		}
		return b.toString();
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object v, int i, boolean selected, boolean focus) {
		String s;
		if (v instanceof SymbolicState)
			s = locations(((SymbolicState)v).getLocations());
		else if (v instanceof ConcreteState)
			s = locations(((ConcreteState)v).getLocations()) + " @ " + ((ConcreteState)v).getTime();
		else if (v instanceof SymbolicTransition)
			s = ((SymbolicTransition)v).getEdges() == null ? "" : "    " + edges(((SymbolicTransition)v).getEdges());
		else if (v instanceof ConcreteTransitionRecord) {
			ConcreteTransitionRecord r = (ConcreteTransitionRecord)v;
			// A record with null edges shows only its bracketed delay.
			s = "    [" + r.getDelay() + "] " + (r.getEdges() == null ? "" : edges(r.getEdges()));
		} else
			s = String.valueOf(v);
		// The built text goes to the superclass instead of the value, so selection colours and the
		// focus border still come from the default renderer.
		return super.getListCellRendererComponent(list, s, i, selected, focus);
	}
}
