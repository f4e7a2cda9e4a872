/*
 * Runs the Engine end to end. compile writes a model with two templates to a temporary file, reads
 * it with DocumentReader and turns it into a TalvitecSystem, adding any problems to a list. query
 * runs a formula with fixed options and a feedback object that only keeps the trace; the trace is
 * reset to null before each query, so a test can tell when no trace was produced. The tests cover
 * compile errors, symbolic results and traces, concrete steps with delay windows, evaluation
 * failures, strategies, simulation plot data, and reading and writing trace files.
 */
package com.talvitec.engine;

import static org.junit.Assert.*;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Query;
import com.talvitec.model.io2.DocumentReader;
import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.concrete.ConcreteState;
import com.talvitec.model.system.concrete.ConcreteSuccessor;
import com.talvitec.model.system.concrete.ConcreteTransition;
import com.talvitec.model.system.concrete.ConcreteTransitionRecord;
import com.talvitec.model.system.symbolic.SymbolicState;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The engine as the GUI calls it, on a model read from a file: P cycles A -> B -> A (sending on a
 * in the first step, which Q receives), so x counts the cycles; Q divides by 3 - x, and idles when x is 2.
 */
public class EngineTest {

	private final Engine engine = new Engine();
	/**
	 * Left as a raw ArrayList because a trace holds SymbolicTransition objects for verification
	 * queries and ConcreteTransitionRecord objects for simulation.
	 */
	private ArrayList trace;

	/**
	 * qAssignment becomes Q's handshake assignment, so tests can use a failing or a cyclic one.
	 * The sender's x = x + 1 is applied before it, so with "d = 6 / (3 - x)" a handshake starting
	 * at x = 2 raises x to 3 and divides by zero.
	 */
	private TalvitecSystem compile(String qAssignment, ArrayList<Problem> problems) throws Exception {
		final File file = File.createTempFile("model", ".xml");
		file.deleteOnExit();
		Files.writeString(file.toPath(), "<nta><declaration>int x; int d; clock c; chan a;</declaration>"
				+ "<template name='P'><location id='a' name='A' invariant='c &lt;= 5'/><location id='b' name='B'/><init ref='a'/>"
				+ "<transition source='a' target='b' guard='c &gt;= 2' synchronisation='a!' assignment='x = x + 1, c = 0'/>"
				+ "<transition source='b' target='a' guard='c &gt; 1'/></template>"
				+ "<template name='Q'><location id='i' name='Idle'/><init ref='i'/>"
				+ "<transition source='i' target='i' synchronisation='a?' assignment='" + qAssignment + "'/>"
				+ "<transition source='i' target='i' guard='x == 2'/></template>"
				+ "<system>P1 = P(); system P1, Q;</system></nta>");
		final Document doc = DocumentReader.read(file);
		// getSystem returns null when an error is reported, and it keeps the last system it
		// compiled, which getSystem() with no arguments returns.
		return engine.getSystem(doc, problems);
	}

	private TalvitecSystem compile() throws Exception {
		final ArrayList<Problem> problems = new ArrayList<Problem>();
		final TalvitecSystem s = compile("d = 6 / (3 - x)", problems);
		// problems.toString is the failure message, so a failing run shows the reported problems.
		assertTrue(problems.toString(), problems.isEmpty());
		return s;
	}

	private QueryResult query(TalvitecSystem s, String formula) {
		trace = null;
		return engine.query(s, "order 0\ntrace 1\n", new Query(formula, ""), new QueryFeedback() {
			public void setProgressAvail(boolean avail) {}
			public void setProgress(int w, long a, long b, long c, long d, long e, long f, long g, long h, long i) {}
			public void setSystemInfo(long a, long b, long c) {}
			public void setLength(int length) {}
			public void setCurrent(int current) {}
			public void setTrace(char r, String m, ArrayList t, int loop, QueryResult q) {
				trace = t;
			}
			public void setTraceSMC(char r, String m, ArrayList t, int loop, QueryResult q) {
				trace = t;
			}
			public void setFeedback(String text) {}
			public void appendText(String text) {}
			public void setResultText(String text) {}
		});
	}

	private static SymbolicState last(ArrayList trace) {
		// The target of the last step is the final state of a symbolic trace.
		return ((SymbolicTransition) trace.get(trace.size() - 1)).getTarget();
	}

	@Test
	public void unknownIdentifierIsReported() throws Exception {
		final ArrayList<Problem> problems = new ArrayList<Problem>();
		assertNull(compile("d = w + 1", problems));
		assertEquals(1, problems.size());
		assertEquals("error", problems.get(0).getType());
		assertEquals("Unknown identifier: w", problems.get(0).getMessage());
		// XPath indexes count from 1, so template[2] is Q and transition[1] is its handshake.
		assertTrue(problems.get(0).getPath(), problems.get(0).getPath().startsWith("/nta/template[2]/transition[1]"));
		final TalvitecSystem s = compile();
		assertSame(s, engine.getSystem());
		// Variables are listed in declaration order, and the clocks have t(0) first.
		assertEquals("[x, d]", s.getVariables().toString());
		assertEquals("[t(0), c]", s.getClockNames().toString());
	}

	@Test
	public void reachabilityAndInvariance() throws Exception {
		final TalvitecSystem s = compile();
		QueryResult r = query(s, "E<> P1.B && x == 2");
		assertEquals('T', r.getResult());
		assertEquals(1, r.getStatus());
		assertNull(((SymbolicTransition) trace.get(0)).getEdges());
		// The trace has the initial pseudo-transition and three steps: A to B with x = 1, B back
		// to A, then A to B with x = 2.
		assertEquals(4, trace.size());
		final SymbolicState end = last(trace);
		assertEquals("B", end.getLocations()[0].getLocation().getName());
		assertEquals(2, end.getVariableValues()[0]);
		// B is entered with c reset: the zone is c >= 0, unbounded
		assertEquals(0, end.getPolyhedron().getDBM()[0][1]);
		assertEquals(Integer.MAX_VALUE, end.getPolyhedron().getDBM()[1][0]);

		r = query(s, "A[] x < 2");
		assertEquals('F', r.getResult());
		// The counterexample ends where x first reaches 2.
		assertEquals(2, last(trace).getVariableValues()[0]);
		// B has no invariant, so c can grow past 5 while P1 waits there.
		assertEquals('F', query(s, "A[] c <= 5").getResult());
		// With x = x % 2 after the sender's increment, x goes 0, 1, 0 and so on. Q's idle guard x
		// == 2 is never enabled, and d is never assigned, so it stays 0.
		final TalvitecSystem cyclic = compile("x = x % 2", new ArrayList<Problem>());
		assertEquals('T', query(cyclic, "A[] x < 2 && d == 0").getResult());
		// A's invariant c <= 5 rules this out, so there is no witness and no trace.
		assertEquals('F', query(cyclic, "E<> P1.A && c > 5").getResult());
		assertNull(trace);

		r = query(s, "E<> x == 3");
		// Reaching x == 3 needs a handshake starting at x = 2, which computes 6 / (3 - 3). The
		// error points at Q's handshake.
		assertEquals('E', r.getResult());
		assertEquals("Division by zero", r.getException().getMessage());
		assertTrue(r.getException().errorPath.startsWith("/nta/template[2]/transition[1]"));
		assertEquals("Unknown identifier: y", query(s, "E<> y == 1").getException().getMessage());
		// a query's own error is located in it: the offending token, else the whole query
		for (String[] q : new String[][] { { "E<> P1.zz", "1:5-9" }, { " E<> x ==  ( 1", "1:13-13" }, { "E<> 1 / (x - x) == 0", "1:1-20" } }) {
			final CannotEvaluateException e = query(s, q[0]).getException();
			// Columns count within the trimmed formula. P1.zz is columns 5 to 9. In the second
			// case column 13 is the final "1". The division fails only at run time, so the third
			// error covers the whole 20-character query.
			assertEquals(q[0], "query " + q[0].trim() + " " + q[1], e.errorPath + " " + e.errorContext + " " + e.startLine + ":" + e.startColumn + "-" + e.endColumn);
		}
		assertEquals('E', query(s, "E[] x == 1").getResult());
	}

	@Test
	public void concreteDelayWindows() throws Exception {
		final TalvitecSystem s = compile();
		// c starts at 0 under A's invariant c <= 5, so up to 5 time units may pass.
		final ConcreteState init = engine.getConcreteInitialState(s, "");
		assertEquals(new BigDecimal(5), init.getInvariant().getValue());
		// A step with no edges and zero delay only yields the transitions leaving the initial
		// state. Here that is the handshake of P1's send and Q's receive, possible from c >= 2
		// (not strict) until the invariant bound of 5.
		ConcreteSuccessor succ = engine.getConcreteSuccessor(s, init, new SystemEdgeSelect[0], BigDecimal.ZERO, BigDecimal.ZERO);
		ConcreteTransition t = succ.getTransitions()[0];
		assertEquals(2, t.getEdges().length);
		assertEquals(new BigDecimal(2), t.getStartSelect().getValue());
		assertFalse(t.getStartSelect().isStrict());
		assertEquals(new BigDecimal(5), t.getEndSelect().getValue());
		assertTrue(t.isSelectable());
		try {
			// A delay of 5.5 passes A's bound of 5, so the engine refuses the step.
			engine.getConcreteSuccessor(s, succ.getState(), t.getEdges(), BigDecimal.ZERO, new BigDecimal("5.5"));
			fail();
		} catch (EngineException e) {
			// beyond the invariant of A
		}
		// After waiting 2.5 the time is 2.5, and the handshake's c = 0 sets the clock at index 1
		// to zero.
		succ = engine.getConcreteSuccessor(s, succ.getState(), t.getEdges(), BigDecimal.ZERO, new BigDecimal("2.5"));
		assertEquals(new BigDecimal("2.5"), succ.getState().getTime());
		assertEquals(BigDecimal.ZERO, succ.getState().getClockValues()[1]);
		t = succ.getTransitions()[0];
		// back to A: c > 1 now, and c <= 5 on arrival
		assertTrue(t.getStartSelect().isStrict());
		// The guard c > 1 gives a strict lower bound of 1. The upper bound 5 comes from A's
		// invariant holding on arrival, while B's own invariant limit is null because B has no
		// invariant.
		assertEquals(new BigDecimal(1), t.getStartSelect().getValue());
		assertEquals(new BigDecimal(5), t.getEndSelect().getValue());
		assertNull(succ.getState().getInvariant().getValue());
		// At time 4, P1's row has A first and then B, which it entered at 2.5.
		assertEquals("B", engine.getGanttChart(s, new BigDecimal(4)).getBars(0).get(1).name);
	}

	@Test
	public void otherTransitionFiresBesideOneThatCannotBeEvaluated() throws Exception {
		final TalvitecSystem s = compile();
		ConcreteSuccessor succ = engine.getConcreteSuccessor(s, engine.getConcreteInitialState(s, ""), new SystemEdgeSelect[0], BigDecimal.ZERO, BigDecimal.ZERO);
		// two cycles: back in A with x = 2, the handshake divides by zero and Q's idle step is left
		for (int i = 0; i < 4; i++) {
			succ = engine.getConcreteSuccessor(s, succ.getState(), succ.getTransitions()[0].getEdges(), BigDecimal.ZERO, new BigDecimal(2));
		}
		assertEquals("Division by zero", succ.getException().getMessage());
		assertEquals(1, succ.getTransitions().length);
		// The only transition left is Q's idle step with guard x == 2. Taking it after a delay of
		// 1 gives time 9.
		succ = engine.getConcreteSuccessor(s, succ.getState(), succ.getTransitions()[0].getEdges(), BigDecimal.ZERO, BigDecimal.ONE);
		assertEquals(new BigDecimal(9), succ.getState().getTime());
	}

	@Test
	public void strategyRestrictsChoices() throws Exception {
		final TalvitecSystem s = compile();
		assertEquals('T', query(s, "strategy Once = E<> P1.B").getResult());
		// A strategy query that is satisfied registers its name, which getConcreteInitialState
		// then accepts.
		assertEquals("[Once]", engine.getStrategies().toString());
		final ConcreteState init = engine.getConcreteInitialState(s, "Once");
		ConcreteSuccessor succ = engine.getConcreteSuccessor(s, init, new SystemEdgeSelect[0], BigDecimal.ZERO, BigDecimal.ZERO);
		assertTrue(succ.getTransitions()[0].isSelectable());
		// Under Once, the transition leaving the state after the first step to B is no longer
		// selectable.
		succ = engine.getConcreteSuccessor(s, init, succ.getTransitions()[0].getEdges(), BigDecimal.ZERO, new BigDecimal(3));
		assertFalse(succ.getTransitions()[0].isSelectable());
	}

	@Test
	public void simulateKeepsPlotData() throws Exception {
		// Simulates 20 time units of the cyclic model. Plot names keep the order written, and
		// series 1 is c, whose last row lies at time 20.
		final QueryResult r = query(compile("x = x % 2", new ArrayList<Problem>()), "simulate [<=20] { x, c, P1.B }");
		assertEquals('T', r.getResult());
		assertArrayEquals(new String[] { "x", "c", "P1.B" }, r.getPlotNames());
		final double[][] c = r.getPlotData(1);
		assertEquals(20.0, c[c.length - 1][0], 1e-9);
		// the invariant c <= 5 forces a step at least every 5 time units
		assertTrue(trace.size() > 3);
		assertNull(((ConcreteTransitionRecord) trace.get(0)).getEdges());
		// Record 0 is the initial record with no edges; record 1 is the handshake, with one edge
		// each from P1 and Q.
		assertEquals(2, ((ConcreteTransitionRecord) trace.get(1)).getEdges().length);
	}

	@Test
	public void traceFileRoundTrip() throws Exception {
		final TalvitecSystem s = compile();
		query(s, "E<> P1.A && x == 2");
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The trace is written out and parsed back against the same system. The edges are compared
		// from index 1, after the initial pseudo-transition. assertArrayEquals compares elements
		// with equals, so the parser must return the same SystemEdgeSelect objects the engine
		// uses.
		TraceWriter.write(trace, out);
		final ArrayList back = new Parser(new ByteArrayInputStream(out.toByteArray())).parseXTRTrace(s);
		assertEquals(trace.size(), back.size());
		for (int i = 1; i < back.size(); i++) {
			assertArrayEquals(((SymbolicTransition) trace.get(i)).getEdges(), ((SymbolicTransition) back.get(i)).getEdges());
		}
		final SystemLocation[] l = last(back).getLocations();
		assertEquals("A", l[0].getLocation().getName());
		assertEquals(2, last(back).getVariableValues()[0]);
	}

	@Test
	public void malformedTraceIsRefused() throws Exception {
		final TalvitecSystem s = compile();
		// Each text, one without the header and two with the header but a bad process line, must
		// fail with a ProtocolException.
		for (String text : new String[] { "not a trace\n", "talvitec-trace 1\nQ:0\n", "talvitec-trace 1\nP1:0 Q:x\n" }) {
			try {
				new Parser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).parseXTRTrace(s);
				fail(text);
			} catch (ProtocolException e) {
				// refused
			}
		}
	}
}
