/*
 * Turns one query's symbolic trace into test code text by walking its transitions and expanding
 * code snippets stored as properties on locations and edges. A snippet may hold $(...)
 * placeholders, which substitute replaces with a variable value or a clock bound read from the
 * state of that step, using index maps the caller supplies. Lookup failures do not stop
 * generation: the placeholder becomes ???text??? and one problem per property goes into the shared
 * problems map. A generator built with fallback text only carries a message and produces empty
 * code.
 */
package app.simulator;

import com.talvitec.engine.Problem;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Query;
import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.symbolic.SymbolicState;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TraceCodeGenerator {
	private Query query = null;
	/**
	 * Shared map from property XPath to Problem; substitute adds at most one entry per property.
	 */
	private TreeMap problems = null;
	public TraceCollector traceCollector;
	public String fallbackText;
	/**
	 * True for generators built around a message instead of a trace; then traceCollector is null
	 * and generateCode returns an empty string.
	 */
	public boolean textOnly = false;

	/**
	 * Holds the first complete result; later calls return it unchanged, even when they pass
	 * another header, trailer or maps.
	 */
	private String generatedCode = null;
	
	/**
	 * Matches $(...) when it is not preceded by a backslash. Group 1 holds the inner text.
	 */
	private static final Pattern substitutionPattern = Pattern.compile("(?<!\\\\)\\$\\(([^\\)]*)\\)", Pattern.DOTALL);

	public TraceCodeGenerator(Query query, TreeMap problems, TraceCollector traceCollector) {
		this.query = query;
		this.problems = problems;
		this.traceCollector = traceCollector;
	}

	public TraceCodeGenerator(Query query, TreeMap problems, String fallbackText) {
		this.query = query;
		this.problems = problems;
		this.fallbackText = fallbackText;
		this.textOnly = true;
	}

	public final String generateCode(final String header, final String trailer,
			Map variables, Map clocks) {
		if (generatedCode != null) {
			return generatedCode;
		}
		if (textOnly) {
			return "";
		}

		final ArrayList transitions = traceCollector.transitions;
		final StringBuilder content = new StringBuilder();
		content.append(header);
		content.append("\n\n");
        for (final SymbolicTransition transition: (SymbolicTransition[]) transitions.toArray(new SymbolicTransition[transitions.size()])) {
			final ArrayList code = new ArrayList();
			// Each target location's enter snippet is evaluated in the target state under that
			// location's own process name.
			if (transition.getEdges() == null) { // no edges: only the enter code of the target locations
				for (final SystemLocation sl : transition.getTarget().getLocations()) {
					final Property pEnter = sl.getLocation().getProperty("testcodeEnter");
					if (pEnter != null) {
						final String substituted = substitute(pEnter, transition.getTarget(), variables, clocks, sl.getProcessName());
						// Empty results are dropped, so an empty snippet adds no blank lines.
						if (!substituted.isEmpty()) {
							content.append(substituted).append("\n\n");
						}
					}
				}
			} else {
				// The three buffers put the exit snippets of every edge in this transition ahead
				// of all edge snippets, and those ahead of all enter snippets, whatever the edge
				// order; exit and edge code read the source state, enter code reads the target
				// state.
				StringBuilder exitCode = new StringBuilder();
				StringBuilder midCode = new StringBuilder();
				StringBuilder enterCode = new StringBuilder();
				for (final SystemEdgeSelect sel : transition.getEdges()) {
					Property pp = sel.getEdge().getSource().getProperty("testcodeExit");
					if (pp != null) {
						final String substituted = substitute(pp, transition.getSource(), variables, clocks, sel.getProcessName());
						if (!substituted.isEmpty()) {
							exitCode.append(substituted).append("\n\n");
						}
					}

					pp = sel.getEdge().getProperty("testcode");
					if (pp != null) {
						final String substituted = substitute(pp, transition.getSource(), variables, clocks, sel.getProcessName());
						if (!substituted.isEmpty()) {
							midCode.append(substituted).append("\n\n");
						}
					}

					pp = sel.getEdge().getTarget().getProperty("testcodeEnter");
					if (pp != null) {
						final String substituted = substitute(pp, transition.getTarget(), variables, clocks, sel.getProcessName());
						if (!substituted.isEmpty()) {
							enterCode.append(substituted).append("\n\n");
						}
					}
				}
				content.append(exitCode.toString()).append(midCode.toString()).append(enterCode.toString());
			}
		}
		content.append(trailer);
		generatedCode = content.toString();
		return generatedCode;
	}

	private static int findIndex(final String procName, final String identifier, 
			final boolean isClock, final Map variables, final Map clocks) throws TraceCodeException {
		// Lookup tries the process-qualified name before the bare one: with process P and
		// identifier x it checks "P.x" and then "x", so a local declaration hides a global one of
		// the same name.
		final String proIdent = procName + "." + identifier;
		if (isClock) {
			Integer id = (Integer) clocks.get(proIdent);
			if (id == null) {
				id = (Integer) clocks.get(identifier);
			}
			// When nothing is found, the other map is checked only to pick a clearer message, such
			// as a variable written where a clock bound was expected.
			if (id == null) {
				if (variables.containsKey(proIdent) || variables.containsKey(identifier)) {
					throw new TraceCodeException("Expected a clock, but found a variable: " + identifier);
				} else {
					throw new TraceCodeException("Clock not found: " + identifier);					
				}
			}
			return id;
		} else {
			Integer id = (Integer) variables.get(proIdent);
			if (id == null) {
				id = (Integer) variables.get(identifier);
			}
			if (id == null) {
				if (clocks.containsKey(proIdent) || clocks.containsKey(identifier)) {
					throw new TraceCodeException("Operator (,^-~#) suffix missing for clock " + identifier);
				} else {
					throw new TraceCodeException("Variable not found: " + identifier);
				}
			}
			return id;			
		}
	}

	/**
	 * Maps the suffix operator to a value from the bound pair: for low 2 and high 6, ',' gives
	 * "2", '^' gives "6", '-' gives "4.0", '#' gives "4", and '~' gives a random double from 2 up
	 * to but not including 6.
	 */
	private static String computeBound(final char op, final int low, final int high) throws TraceCodeException {
		switch (op) {
		case ',': return Integer.toString(low);
		case '^': return Integer.toString(high);
		case '-': return Double.toString((0.0 + high + low) / 2.0);
		case '~': return Double.toString(Math.random() * (high - low) + low);
		case '#': return Integer.toString(high - low);
		default:
			throw new TraceCodeException("Unsupported operation over clock bounds: " + op);
		}
	}

	private String substitute(Property property, SymbolicState state, Map variables, Map clocks, String processName) {
		String code = property.getValue().toString();
		if (code.isEmpty()) {
			return code;
		}
		final Matcher matcher = substitutionPattern.matcher(code);
		while(matcher.find()) {
			String text = matcher.group(1).trim();
			String value = null;
			try {
				// The last character decides the kind: a letter, digit or underscore means a plain
				// variable, and anything else is read as a clock operator suffix; an empty
				// placeholder gets '_' and so fails as a variable named "".
				final char lastch = text.isEmpty() ? '_' : text.charAt(text.length()-1);
				if (Character.isLetterOrDigit(lastch) || lastch == '_') {
					int id = findIndex(processName, text, false, variables, clocks);
					value = Integer.toString((state.getVariableValues())[id]);
				} else {
					final int[][] dbm = state.getPolyhedron().getDBM();
					// A '-' that is neither first nor last marks a clock difference: for "x-y^"
					// the clock before it becomes id2 and the one after it, suffix cut off,
					// becomes id1, and -dbm[id1][id2] and dbm[id2][id1] are passed as low and
					// high.
					int id = text.indexOf('-');
					if (id > 0 && id < text.length() - 1) {
						final int id2 = findIndex(processName, text.substring(0, id), true, variables, clocks);
						final int id1 = findIndex(processName, text.substring(id + 1, text.length()-1), true, variables, clocks);
						value = computeBound(lastch, -dbm[id1][id2], dbm[id2][id1]);
					} else {
						// A single clock such as "x," drops the suffix and takes low from
						// dbm[0][id] and high from dbm[id][0].
						id = findIndex(processName, text.substring(0, text.length()-1), true, variables, clocks);
						value = computeBound(lastch, dbm[0][id], dbm[id][0]);
					}
				}
			} catch (TraceCodeException e) {
				value = "???" + text + "???";
				// Only the first failure per property is recorded, so one broken snippet shows a
				// single problem.
				if (!problems.containsKey(property.getXPath()) ) {
					problems.put(property.getXPath(), 
						new Problem("error", property.getXPath(), e.getMessage()));
				}
			}
			// Each pass replaces the first unescaped placeholder still left in the code, which is
			// the one find has just reached; quoteReplacement keeps any dollar sign or backslash
			// in the value literal.
			code = substitutionPattern.matcher(code).replaceFirst(Matcher.quoteReplacement(value));
		}
		// Replace double backslash with single
		code = code.replaceAll("\\\\\\\\", Matcher.quoteReplacement("\\"));
		// Replace \$ with $
		code = code.replaceAll("\\\\\\$", Matcher.quoteReplacement("$"));
		return code;
    }
}
