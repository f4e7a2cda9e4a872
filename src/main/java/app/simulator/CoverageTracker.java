package app.simulator;

import com.talvitec.model.system.Process;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.util.ArrayList;

/**
 * Edge coverage of generated traces: how often each edge of every process was taken.
 * Edges are matched by process index and model edge, so traces of a recompiled system count too.
 */
public final class CoverageTracker {
	public boolean active;
	public int covered;
	public boolean complete;
	public SystemEdge[] edges;
	/**
	 * This is sized once from the edges at construction. Edges added later by another system are
	 * never counted.
	 */
	private final int[] counts;

	public CoverageTracker(SystemHolder holder) {
		this(holder, false);
	}

	public CoverageTracker(SystemHolder holder, boolean active) {
		this.active = active;
		final ArrayList<SystemEdge> all = new ArrayList<SystemEdge>();
		// With no system loaded, the tracker has no edges.
		if (holder.value != null) {
			for (final Process p : ((TalvitecSystem) holder.value).getProcesses()) {
				all.addAll(p.getEdges());
			}
		}
		edges = all.toArray(new SystemEdge[all.size()]);
		counts = new int[edges.length];
	}

	private int indexOf(SystemEdge edge) {
		for (int i = 0; i < edges.length; i++) {
			// The match is by model edge identity and process index, not by SystemEdge identity,
			// so edges of a recompiled system still find their slot.
			if (edges[i].getEdge() == edge.getEdge() && edges[i].getProcess().getIndex() == edge.getProcess().getIndex()) {
				return i;
			}
		}
		return -1;
	}

	public void record(SymbolicTransition t) {
		// The initial transition has no edges and records nothing.
		if (t.getEdges() == null) {
			return;
		}
		for (final SystemEdge edge : t.getEdges()) {
			final int i = indexOf(edge);
			// Post-increment: covered rises only the first time an edge is taken. Repeats only
			// raise its count.
			if (i >= 0 && counts[i]++ == 0) {
				covered++;
			}
		}
		// This is recomputed on each record, so it is true only once every known edge has a
		// non-zero count.
		complete = covered == edges.length;
	}

	public boolean isCovered(SystemEdge edge) {
		final int i = indexOf(edge);
		// An edge that is not in this tracker counts as not covered.
		return i >= 0 && counts[i] > 0;
	}

	/** Edges covered of all, then each edge with how often it was taken */
	public String getStatistics() {
		final StringBuilder s = new StringBuilder("Edges covered: " + covered + "/" + edges.length + "\n");
		for (int i = 0; i < edges.length; i++) {
			s.append(edges[i].getProcessName()).append(". ").append(edges[i].getEdge().getName())
			.append(": ").append(counts[i] == 0 ? "not covered" : "taken " + counts[i] + "x").append('\n');
		}
		return s.toString();
	}

	public String summary() {
		return "Total coverage of all generated traces\n" + getStatistics();
	}
}
