package app.simulator;

import com.talvitec.model.core2.Template;
import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.util.HashMap;

/**
 * Counts per process how often the walked trace visits each location and edge. The process
 * canvases show the visited ones while enabled.
 */
public class CoverageRegistry {
	public boolean enabled;
	public Counts[] processes = new Counts[0];
	private ProcessCanvas[] canvases = new ProcessCanvas[0];

	/** Visit counts of locations and edges; a count that drops to zero is removed. */
	public static class Counts extends HashMap<Object, Integer> {
		/**
		 * A count that reaches zero or below is removed, so containsKey means visited at least
		 * once and unvisit exactly undoes visit.
		 */
		public void add(Object o, int n) {
			int c = getOrDefault(o, 0) + n;
			if (c > 0)
				put(o, c);
			else
				remove(o);
		}
	}

	public void setProcessCount(int n) {
		// All counts and canvases are replaced, so earlier visits are lost. A canvas must be set
		// again for each index.
		processes = new Counts[n];
		canvases = new ProcessCanvas[n];
		for (int i = 0; i < n; i++)
			processes[i] = new Counts();
	}

	public void clear() {
		for (Counts c : processes)
			c.clear();
		repaint();
	}

	public void setProcessCanvas(int i, ProcessCanvas canvas) {
		canvases[i] = canvas;
		// The canvas gets a back-reference and its index so it can read its own process's counts.
		canvas.registry = this;
		canvas.index = i;
	}

	public void setEnabled(boolean on) {
		enabled = on;
		repaint();
	}

	public void visit(SymbolicTransition t) {
		count(t, 1);
	}

	public void unvisit(SymbolicTransition t) {
		count(t, -1);
	}

	/** A transition counts its edges and their targets, the initial one its target's locations. */
	private void count(SymbolicTransition t, int n) {
		if (t == null || t.getTarget() == null)
			return;
		// The initial transition has no edges. Its target's locations are counted, one per process
		// in process order.
		if (t.getEdges() == null) {
			SystemLocation[] locs = t.getTarget().getLocations();
			// Locations beyond the registered process count are skipped.
			for (int i = 0; i < locs.length && i < processes.length; i++)
				processes[i].add(locs[i].getLocation(), n);
		} else
			for (SystemEdgeSelect e : t.getEdges()) {
				int i = e.getProcess().getIndex();
				// Edges of processes beyond the registered count are skipped.
				if (i < processes.length) {
					processes[i].add(e.getEdge(), n);
					// The edge's target location is counted with the edge, so locations reached
					// only by edges also show as visited.
					processes[i].add(e.getEdge().getTarget(), n);
				}
			}
		// Every registered canvas is repainted after any change, including a transition that
		// changed nothing.
		repaint();
	}

	private void repaint() {
		for (ProcessCanvas c : canvases)
			if (c != null)
				c.repaint();
	}

	/** Per process: visited/all locations, visited/all edges. */
	public String summary() {
		String s = "";
		// This expects a canvas to be set for every process index.
		for (int i = 0; i < canvases.length; i++) {
			Template t = canvases[i].template;
			s += canvases[i].name + ": " + count(i, t.getLocations()) + "/" + t.getLocations().size() + " "
				+ AbstractSimulator.locale.getString("s_locations") + ", " + count(i, t.getEdges()) + "/"
				+ t.getEdges().size() + " " + AbstractSimulator.locale.getString("s_edges") + "\n";
		}
		return s;
	}

	private int count(int i, java.util.List<?> all) {
		int n = 0;
		for (Object o : all)
			if (processes[i].containsKey(o))
				n++;
		return n;
	}
}
