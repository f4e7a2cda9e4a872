/*
 * Runs queries against the held model and wraps each outcome in a TraceCodeGenerator, either with
 * a collected trace or with a message. Every satisfied query records its transitions into a
 * cumulative coverage tracker, which runRandomDepth and runEdgeCovers read to decide when to stop
 * or what to skip. Those two temporarily edit the model document to add counting or marking code,
 * run queries, then restore the original text. runQuery rebuilds the system from the document on
 * each call, so these edits take effect. generateAll finally renders all generators with shared
 * index maps and reports the substitution problems of that run.
 */
package app.simulator;

import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.engine.Problem;
import com.talvitec.engine.QueryResult;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.yggdrasil.Yggdrasil;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Query;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;

public final class TraceVerifier {
	private final SystemInspector inspector;
	SystemHolder model;
	private final Yggdrasil owner;
	/**
	 * Cumulative over all queries since the last setModel; a model change replaces the tracker
	 * instead of clearing it.
	 */
	public CoverageTracker coverage;

	/**
	 * Filled by the generators' substitute calls and emptied at the start of each generateAll.
	 */
	private final TreeMap problems = new TreeMap();

	/**
	 * template and trailer are passed as the header and trailer of each generated case and start
	 * out empty.
	 */
	String template = "", trailer = "", header, footer;

	public TraceVerifier(SystemInspector inspector, SystemHolder model, Yggdrasil owner) {
		this.inspector = inspector;
		this.owner = owner;
		setModel(model);
	}

	/**
	 * Sets the model and starts a fresh coverage tracker for it.
	 */
	public final void setModel(SystemHolder model) {
		this.model = model;
		this.coverage = new CoverageTracker(this.model, true);
		this.coverage.active = true;
	}

	private TraceCodeGenerator runQuery(Query query, String options) {
		try {
			final TalvitecSystem system = (TalvitecSystem) model.value;
			TraceCollector traceCollector = new TraceCollector();
			final ArrayList<Problem> problems = new ArrayList<Problem>();
			final Engine engine = inspector.engine;
			// Compiling the document anew picks up the temporary declaration or assignment edits
			// made by the callers.
			final TalvitecSystem newSystem = engine.getSystem(system.getDocument(), problems);
			// The first non-warning problem decides: a missing __reach__ or __single__ gets a
			// specific hint, warnings are skipped, and any other problem ends the query with an
			// error dialog.
			for (final Problem problem : problems) {
				if (problem.getMessage().equals("Unknown identifier: __reach__")) {
					JOptionPane.showMessageDialog(owner,
					"To do Depth search you have to add the following to global declarations:\n\nint __reach__=0;");
					return new TraceCodeGenerator(query, this.problems, "Error... " + problem.getMessage());				
				}
				if (problem.getMessage().equals("Unknown identifier: __single__")) {
					JOptionPane.showMessageDialog(owner,
					"To do Single step you have to add the following to global declarations:\n\nint __single__=0;");
					return new TraceCodeGenerator(query, this.problems, "Error... " + problem.getMessage());				
				}
				if (problem.getType().equals("warning")) {
					continue;   // Ignore
				}
				JOptionPane.showMessageDialog(owner,
						"Error!\n\n" + problem.getMessage());
				return new TraceCodeGenerator(query, this.problems, "Error... " + problem.getMessage());
			}
            final QueryResult queryResult = engine.query(newSystem, options, query, traceCollector);
			// 'T' means the property holds with a trace, 'E' an engine error and 'F' not
			// satisfied; any other result becomes a "Not verified" message.
			if (queryResult.getResult() == 'T') {
				// update path coverage.
				traceCollector.coverage = new CoverageTracker(model);
				// Each transition counts toward both the per-trace tracker attached to the
				// collector and the verifier's cumulative tracker.
				for (SymbolicTransition t : (ArrayList<SymbolicTransition>) traceCollector.transitions) {
					coverage.record(t);
					traceCollector.coverage.record(t);
				}
				return new TraceCodeGenerator(query, this.problems, traceCollector);
			} else if (queryResult.getResult() == 'E') {
				return new TraceCodeGenerator(query, this.problems, "Error... " + queryResult.getException().getMessage());
			} else if (queryResult.getResult() == 'F') {
				return new TraceCodeGenerator(query, this.problems, "Property is not satisfied.");
			} else {
				return new TraceCodeGenerator(query, this.problems, "Not verified... " + queryResult);
			}
		} catch (EngineException e) {
			TraceCodeGenerator result = new TraceCodeGenerator(query, this.problems, e.getMessage());
			if ("Cannot generate trace.".equals(e.getMessage())) {
				JOptionPane.showMessageDialog(owner,
						"Cannot generate trace.\n\nMake sure __reach__ and __single__ are not meta variables.");
			}
			e.printStackTrace();
			return result;
		} catch (Exception e) {
			TraceCodeGenerator result = new TraceCodeGenerator(query, this.problems, e.getMessage());
			e.printStackTrace();
			return result;
		}
	}

	public final ArrayList runQueries(ArrayList queries, String options) {
		final ArrayList results = new ArrayList();
        for (final Query query : (ArrayList<Query>) queries) {
			results.add(runQuery(query, options));
		}
		return results;
	}

	public final ArrayList runRandomDepth(final int depth, final String options) {
		final TalvitecSystem system = (TalvitecSystem) model.value;
		final ArrayList results = new ArrayList();
		final Property dp = system.getDocument().getProperty("declaration");
		final String dpv = dp.getValue().toString();
		// -1 differs from any covered count, so at least one run takes place unless coverage is
		// already complete.
		int lastCoverCount = -1;
		// Appends an after_update block that raises __reach__ on every update, so the query "E<>
		// __reach__ == depth" asks for a run of that many steps.
		system.getDocument().setProperty("declaration", dpv + "\nafter_update { ++__reach__ }");
		final Query query = new Query("E<> __reach__ == " + depth, 
				"random depth " + depth);
		// Repeats while the previous run raised the covered count: with counts 3, then 5, then 5
		// it runs three times and stops; complete coverage also ends the loop.
		while (lastCoverCount != coverage.covered && !coverage.complete) {
			lastCoverCount = coverage.covered;
			results.add(runQuery(query, options));
		}
		// runQuery returns a message instead of throwing on exceptions, so the declaration is put
		// back here after the loop.
		system.getDocument().setProperty("declaration", dpv);
		return results;
	}

	public final ArrayList runEdgeCovers(ArrayList edgeRefs, final String options) {
		final ArrayList results = new ArrayList();
		for (SystemEdge edge : (ArrayList<SystemEdge>) edgeRefs) {
			// Edges covered by any earlier trace, including one found in a previous iteration, are
			// skipped.
			if (coverage.isCovered(edge)) {
				continue;
			}
			String assignment = (String) edge.getEdge().getPropertyValue("assignment");
			String oldAssignment = assignment;
			if (!assignment.isEmpty()) {
				assignment += ", ";
			}
			// Marks the edge: "x = 1" becomes "x = 1, __single__=-1" and an empty assignment
			// becomes "__single__=-1", so the query asks for a trace that takes this edge.
			assignment += "__single__=-1";
			edge.getEdge().setProperty("assignment", assignment);
			Query query = new Query("E<> __single__ == -1", 
					"Cover " + edge.getProcessName() + ". " + edge.getEdge().getName());
			final TraceCodeGenerator result = runQuery(query, options);
			results.add(result);
			// The original assignment is put back before the next edge is marked, so at most one
			// edge is marked at a time.
			edge.getEdge().setProperty("assignment", oldAssignment);
			// An error (a model that does not compile) comes alike for every edge: one message is enough
			if (result.textOnly && result.fallbackText.startsWith("Error... ")) {
				break;
			}
		}
		return results;
	}

	/**
	 * This method extracts a sub string of <tt>text</tt> in between the substring 
	 * <tt>sBefore</tt> and <tt>sAfter</tt>. In case of bad input, fallback is returned.
	 */
	static String extractBetween(final String text, final String sBefore, final String sAfter, final String fallback) {
		// For text "a[b]c" with markers "[" and "]" the result is "b"; if either marker is
		// missing, the fallback is returned.
		String res = fallback;
		int begin = text.indexOf(sBefore);
		if (begin >= 0) {
			begin += sBefore.length();
			int end = text.indexOf(sAfter, begin);
			if (end >= begin) {
				res = text.substring(begin, end);
			}
		}
		return res;
	}

	/**
	 * Adds header and trailer to each test case, and puts the data into a new list.
	 * This method uses the <tt>TraceCodeGenerator</tt> to do the code substitution.
	 * @param tcans Test cases = answers to be parsed
	 */
	public final ArrayList generateAll(ArrayList tcans) {
		final Map variables = new HashMap();
		final Map clocks = new HashMap();
		final ArrayList results = new ArrayList();
		int i = 0;
		// Positions follow the order of getVariables and getClockNames and are used directly as
		// indices into state values and the DBM in substitute.
		for (String name : ((TalvitecSystem) model.value).getVariables()) {
			variables.put(name, i++);
		}
		i = 0;
		for (String name : ((TalvitecSystem) model.value).getClockNames()) {
			clocks.put(name, i++);
		}
		// Cleared first so the dialog below reports only this run's problems; a generator that
		// already holds its code adds none.
		problems.clear();
		for (final TraceCodeGenerator tcan : (ArrayList<TraceCodeGenerator>) tcans) {
			results.add(tcan.generateCode(template, trailer, variables, clocks));
		}
		if (!problems.isEmpty()) {
			inspector.editor.showProblems(new ArrayList(problems.values()));
			JOptionPane.showMessageDialog(owner,
			"There were some variable parsing issues," +
			"\nplease inspect them in the editor tab." +
			"\nThe generated cases contain \"???\" instead.");
		}
		return results;
	}
}
