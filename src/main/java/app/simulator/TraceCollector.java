/*
 * Receives query engine callbacks and keeps only trace data. setTrace stores the symbolic
 * transition list and index, and setTraceSMC prints each concrete record and stores that list. The
 * remaining feedback callbacks do nothing. coverage is not set here and must be assigned before
 * toString is called.
 */
package app.simulator;

import com.talvitec.engine.QueryFeedback;
import com.talvitec.engine.QueryResult;
import com.talvitec.model.system.concrete.ConcreteTransitionRecord;

import java.util.ArrayList;

public final class TraceCollector implements QueryFeedback {

	/**
	 * Assigned by the caller after a satisfied query; toString reads its covered and edges fields.
	 */
	public CoverageTracker coverage;
	public ArrayList transitions;
	private ArrayList smcRecords;
	public int traceIndex;

	public final void setProgressAvail(boolean avail) {
	}
	public final void setProgress(int flags, 
			long ms, long vm, long rss, 
			long wait, long pass, long active,
			long depth, long mem, long space) {
	}
	public final void setSystemInfo(long processes, long states, long edges) {
	}
	public final void setLength(int length) {
	}
	public final void setCurrent(int current) {
	}
	public final void setTrace(char result, String options, ArrayList transitions, int index, 
			QueryResult reason) {
		this.transitions = transitions;
		traceIndex = index;
	}
	public final void setTraceSMC(char result, String options, ArrayList records, int i, QueryResult reason) {
		System.out.print("traceSMC: "+result + " " + options + " " + i + "\n");
		// A record whose edge list is null is printed as "Edge null" instead of in its trace
		// format.
		for (int x = 0; x < records.size(); x++) {
			final ConcreteTransitionRecord rec = (ConcreteTransitionRecord) records.get(x);
			System.out.print("trans: " + x + "\n");
			if (rec.getTarget() != null)
				rec.getTarget().traceFormat();
			if (rec.getEdges() == null) {
				System.out.print("Edge null\n");
			} else {
				System.out.print("trans: " + rec.traceFormat() + "\n");
			}
		}
		smcRecords = records;
		traceIndex = i;
	}
	public final void setFeedback(String text) {
	}
	public final void appendText(String text) {
	}
	public final void setResultText(String text) {
	}
	@Override
	public final String toString() {
		return "Trace coverage: " + coverage.covered + "/" + coverage.edges.length;
	}
}
