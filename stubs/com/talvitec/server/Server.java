/*
 * Stand-in for the engine's server (not the real engine): compiles models, computes symbolic states
 * (zones as difference bound matrices) and concrete runs, checks queries.
 */
package com.talvitec.server;

import com.talvitec.engine.*;
import com.talvitec.model.core2.Document;
import com.talvitec.model.system.*;
import com.talvitec.model.system.concrete.*;
import com.talvitec.model.system.symbolic.*;
import java.math.*;
import java.util.*;
import java.util.function.IntConsumer;
import java.util.regex.*;
import java.util.stream.IntStream;

public final class Server {

	private static final int INF = Polyhedron.INF;
	private static final Pattern SIMULATE = Pattern.compile("(?s)simulate\\s*\\[\\s*<=\\s*(\\d+)\\s*\\]\\s*\\{(.*)\\}");
	private static final Pattern QUERY = Pattern.compile("(?s)(?:strategy\\s+(\\w+)\\s*=\\s*)?(E\\s*<>|A\\s*\\[\\s*\\])(.*)");
	public volatile boolean cancelled;
	private final Random random = new Random();

	/** A discrete step: edges, guard bounds, resets, next locations and values. */
	private static final class Move {
		SystemEdgeSelect[] sel;
		List<int[]> guard = new ArrayList<>();
		ArrayList<int[]> resets = new ArrayList<>();
		int[] l2, v2;
	}

	/** A window of delays d: lo < d (or <=) and d < hi (or <=); hi null is unbounded. */
	private static final class Window {
		BigDecimal lo = BigDecimal.ZERO, hi;
		boolean los, his, empty;

		/** Adds the bounds over clock values a (+ d unless fixed). */
		Window add(List<int[]> bs, BigDecimal[] a, boolean[] fixed) {
			empty |= bs == null;
			for (int[] b : bs == null ? new ArrayList<int[]>() : bs) {
				BigDecimal k = BigDecimal.valueOf(b[2] >> 1), x = a[b[0]].subtract(a[b[1]]);
				boolean s = (b[2] & 1) == 0;
				int dc = (b[0] == 0 || fixed != null && fixed[b[0]] ? 0 : 1) - (b[1] == 0 || fixed != null && fixed[b[1]] ? 0 : 1);
				if (dc == 0) {
					empty |= below(k, x, s);
				} else if (dc > 0 && (hi == null || below(k.subtract(x), hi, s))) {
					hi = k.subtract(x);
					his = s;
				} else if (dc < 0 && below(lo, x.subtract(k), s)) {
					lo = x.subtract(k);
					los = s;
				}
			}
			return this;
		}

		/** a < b, or a == b when strict. */
		static boolean below(BigDecimal a, BigDecimal b, boolean strict) {
			return a.compareTo(b) < 0 || strict && a.compareTo(b) == 0;
		}

		boolean contains(BigDecimal d) {
			return !empty && !below(d, lo, los) && (hi == null || !below(hi, d, his));
		}

		boolean isEmpty() {
			return empty || hi != null && below(hi, lo, los || his);
		}
	}

	public TalvitecSystem compile(Document doc, ArrayList<Problem> problems) {
		Net n = new Net(doc, problems);
		return n.compile() ? n : null;
	}

	private static Net net(TalvitecSystem s) throws EngineException {
		if (!(s instanceof Net)) throw new EngineException("The system was not compiled by this engine.");
		return (Net) s;
	}

	private ArrayList<Move> moves(Net n, int[] l, int[] v, List<CannotEvaluateException> errors) throws CannotEvaluateException {
		ArrayList<Move> r = new ArrayList<>();
		for (int p = 0; p < l.length; p++) {
			for (Net.Ed e : n.edges[p]) {
				if (e.src != l[p]) continue;
				if (e.chan < 0) {
					move(n, r, l, v, errors, e);
				} else if (e.send) {
					for (int q = 0; q < l.length; q++) {
						for (Net.Ed f : n.edges[q]) {
							if (q != p && f.src == l[q] && f.chan == e.chan && !f.send) move(n, r, l, v, errors, e, f);
						}
					}
				}
			}
		}
		return r;
	}

	private void move(Net n, ArrayList<Move> r, int[] l, int[] v, List<CannotEvaluateException> errors, Net.Ed... c) throws CannotEvaluateException {
		Move m = new Move();
		String where = "";
		try {
			for (Net.Ed e : c) {
				where = e.gpath;
				if ((m.guard = Net.bounds(e.guard, v, l, m.guard)) == null) return;
			}
			m.v2 = v.clone();
			m.l2 = l.clone();
			m.sel = new SystemEdgeSelect[c.length];
			for (int i = 0; i < c.length; i++) {
				where = c[i].apath;
				update(c[i].upd, m, l);
				m.sel[i] = c[i].sel;
				m.l2[c[i].sel.getProcess().getIndex()] = c[i].dst;
			}
			where = n.declPath;
			update(n.after, m, l);
		} catch (CannotEvaluateException x) {
			x.errorPath = where;
			if (errors == null) throw x;
			errors.add(x);
			return;
		}
		r.add(m);
	}

	private static void update(List<Expr> ups, Move m, int[] l) throws CannotEvaluateException {
		for (Expr u : ups) {
			if (u.a.op.equals("clk")) {
				m.resets.add(new int[] { u.a.v, u.b.eval(m.v2, l) });
			} else {
				u.eval(m.v2, l);
			}
		}
	}

	private static int add(int a, int b) {
		return a == INF || b == INF ? INF : ((a >> 1) + (b >> 1)) << 1 | (a & b & 1);
	}

	private static boolean constrain(int[] z, int n, List<int[]> bs) {
		if (bs == null) return false;
		for (int[] b : bs) z[b[0] * n + b[1]] = Math.min(z[b[0] * n + b[1]], b[2]);
		for (int k = 0; k < n; k++) {
			for (int i = 0; i < n; i++) {
				for (int j = 0; j < n; j++) z[i * n + j] = Math.min(z[i * n + j], add(z[i * n + k], z[k * n + j]));
			}
		}
		for (int i = 0; i < n; i++) if (z[i * n + i] < 1) return false;
		return true;
	}

	/** Lets time pass within the invariants, then widens bounds beyond the clocks' constants. */
	private SymbolicState settle(Net n, int[] l, int[] v, int[] z) throws CannotEvaluateException {
		int c = n.getNoOfClocks();
		List<int[]> inv = n.inv(l, v);
		if (!constrain(z, c, inv)) return null;
		for (int i = 1; i < c; i++) z[i * c] = INF;
		constrain(z, c, inv);
		for (int i = 0; i < c * c; i++) {
			int b = z[i] >> 1, x = i / c, y = i % c;
			if (x != y && z[i] != INF && (x > 0 && b > n.max[x] || y > 0 && b < -n.max[y])) z[i] = x > 0 && b > n.max[x] ? INF : -n.max[y] << 1;
		}
		constrain(z, c, new ArrayList<>());
		return new SymbolicState(n.locations(l), v, new Polyhedron(c, z));
	}

	public SymbolicState initial(TalvitecSystem s) throws EngineException, CannotEvaluateException {
		Net n = net(s);
		int[] z = new int[n.getNoOfClocks() * n.getNoOfClocks()];
		Arrays.fill(z, 1);
		SymbolicState r = settle(n, n.initLoc.clone(), n.initVars(), z);
		if (r == null) throw new EngineException("The initial state violates the invariants.");
		return r;
	}

	public ArrayList<SymbolicTransition> successors(TalvitecSystem s, SymbolicState st) throws EngineException, CannotEvaluateException {
		Net n = net(s);
		ArrayList<SymbolicTransition> r = new ArrayList<>();
		int c = n.getNoOfClocks();
		for (Move m : moves(n, n.locIndices(st.getLocations()), st.getVariableValues(), null)) {
			int[] z = st.getPolyhedron().getRaw().clone();
			if (constrain(z, c, m.guard)) {
				for (int[] x : m.resets) {
					for (int j = 0; j < c; j++) {
						z[x[0] * c + j] = add(x[1] << 1 | 1, z[j]);
						z[j * c + x[0]] = add(z[j * c], -x[1] << 1 | 1);
					}
					z[x[0] * c + x[0]] = 1;
				}
				SymbolicState t = settle(n, m.l2, m.v2, z);
				if (t != null) r.add(new SymbolicTransition(st, m.sel, t));
			}
		}
		return r;
	}

	private static int option(String options, String name) {
		Matcher m = Pattern.compile(name + "\\s+(\\d)").matcher(options);
		return m.find() ? m.group(1).charAt(0) - '0' : 0;
	}

	/** progress takes the number of waiting states, about once a second during a search. */
	public QueryResult query(TalvitecSystem s, String options, String formula, QueryFeedback fb, IntConsumer progress) {
		String f = formula.trim();
		Matcher m = SIMULATE.matcher(f);
		try {
			Net n = net(s);
			if (m.matches()) return simulate(n, new BigDecimal(m.group(1)), m.group(2), fb);
			m = QUERY.matcher(f);
			if (!m.matches() || m.group(1) != null && m.group(2).startsWith("A")) throw new CannotEvaluateException("The stand-in engine does not support this query.");
			String strategy = m.group(1);
			boolean exists = m.group(2).startsWith("E");
			int trace = option(options, "trace");
			ArrayList<SymbolicTransition> path = find(n, exists, n.query(m.group(3)), trace > 1 ? 0 : option(options, "order"), progress);
			boolean sat = exists == (path != null);
			QueryResult r = new QueryResult(sat ? 1 : 4, sat ? "Property is satisfied." : "Property is not satisfied.");
			if (strategy != null && path != null) {
				Set<String> keys = new HashSet<>();
				for (SymbolicTransition t : path.subList(1, path.size())) {
					keys.add(key(n.locIndices(t.getSource().getLocations()), t.getSource().getVariableValues(), t.getEdges()));
				}
				n.strategies.put(strategy, keys);
			}
			if (path != null && trace > 0) fb.setTrace(r.getResult(), r.toString(), path, 0, r);
			return r;
		} catch (CannotEvaluateException e) {
			if (e.errorPath.isEmpty() && !cancelled) {
				// an error of the query itself: the columns of its parsed part, or the whole query
				int at = e.endColumn > 0 ? m.start(m.groupCount()) : 0;
				e.errorPath = "query";
				e.errorContext = f;
				e.startLine = e.endLine = 1;
				e.startColumn = at > 0 ? e.startColumn + at : 1;
				e.endColumn = at > 0 ? e.endColumn + at : f.length();
			}
			return new QueryResult(e);
		} catch (EngineException e) {
			return new QueryResult(new CannotEvaluateException(e.getMessage()));
		}
	}

	private static String key(int[] l, int[] v, SystemEdgeSelect[] edges) {
		StringBuilder b = new StringBuilder(Arrays.toString(l) + Arrays.toString(v));
		for (SystemEdgeSelect e : edges) b.append(' ').append(e.getProcess().getIndex()).append(':').append(e.getIndex());
		return b.toString();
	}

	/** Whether the state is a goal: E<> phi holds in it, or A[] phi fails in it. */
	private static boolean goal(Net n, SymbolicState s, Net.Cond phi, boolean exists) throws CannotEvaluateException {
		int c = n.getNoOfClocks();
		List<int[]> b = Net.bounds(phi, s.getVariableValues(), n.locIndices(s.getLocations()), new ArrayList<>());
		if (exists || b == null) return b == null ? !exists : constrain(s.getPolyhedron().getRaw().clone(), c, b);
		for (int[] x : b) {
			if (constrain(s.getPolyhedron().getRaw().clone(), c, Collections.singletonList(new int[] { x[1], x[0], -(x[2] >> 1) << 1 | (1 - (x[2] & 1)) }))) {
				return true;
			}
		}
		return false;
	}

	/** A trace to a goal state, or null. Order 0 breadth, 1 depth, 2 random depth-first. */
	private ArrayList<SymbolicTransition> find(Net n, boolean exists, Net.Cond phi, int order, IntConsumer progress) throws EngineException, CannotEvaluateException {
		SymbolicState init = initial(n);
		ArrayDeque<Object[]> waiting = new ArrayDeque<>();
		HashMap<String, ArrayList<int[]>> passed = new HashMap<>();
		waiting.add(new Object[] { new SymbolicTransition(null, null, init), null });
		long tick = System.nanoTime();
		while (!waiting.isEmpty()) {
			if (cancelled) throw new CannotEvaluateException("Cancelled");
			if (System.nanoTime() - tick > 1000000000L) {
				tick = System.nanoTime();
				progress.accept(waiting.size());
			}
			Object[] node = order > 0 ? waiting.pollLast() : waiting.pollFirst();
			SymbolicState s = ((SymbolicTransition) node[0]).getTarget();
			if (goal(n, s, phi, exists)) {
				ArrayList<SymbolicTransition> r = new ArrayList<>();
				for (Object[] x = node; x != null; x = (Object[]) x[1]) r.add(0, (SymbolicTransition) x[0]);
				return r;
			}
			int[] z = s.getPolyhedron().getRaw();
			ArrayList<int[]> zones = passed.computeIfAbsent(Arrays.toString(n.locIndices(s.getLocations())) + Arrays.toString(s.getVariableValues()), k -> new ArrayList<>());
			if (zones.stream().anyMatch(y -> IntStream.range(0, z.length).allMatch(i -> z[i] <= y[i]))) continue;
			zones.add(z);
			ArrayList<SymbolicTransition> ts = successors(n, s);
			if (order == 2) Collections.shuffle(ts, random);
			for (SymbolicTransition t : ts) waiting.add(new Object[] { t, node });
		}
		return null;
	}

	private ConcreteState state(Net n, BigDecimal time, int[] l, int[] v, BigDecimal[] c) throws CannotEvaluateException {
		Window w = new Window().add(n.inv(l, v), c, null);
		return w.contains(BigDecimal.ZERO) ? new ConcreteState(time, n.locations(l), v, c, new Limit(w.hi, w.his)) : null;
	}

	private static Window window(Net n, ConcreteState s, Move m) throws CannotEvaluateException {
		int[] l = n.locIndices(s.getLocations());
		BigDecimal[] c = s.getClockValues(), a = c.clone();
		boolean[] fixed = new boolean[c.length];
		for (int[] x : m.resets) {
			a[x[0]] = BigDecimal.valueOf(x[1]);
			fixed[x[0]] = true;
		}
		return new Window().add(n.inv(l, s.getVariableValues()), c, null).add(m.guard, c, null).add(n.inv(m.l2, m.v2), a, fixed);
	}

	/** The state after the delay and the move's resets. */
	private ConcreteState fire(Net n, ConcreteState s, Move m, BigDecimal d) throws CannotEvaluateException {
		BigDecimal[] c = s.getClockValues().clone();
		for (int i = 1; i < c.length; i++) c[i] = c[i].add(d);
		for (int[] x : m.resets) c[x[0]] = BigDecimal.valueOf(x[1]);
		return state(n, s.getTime().add(d), m.l2, m.v2, c);
	}

	private ConcreteState start(Net n) throws EngineException, CannotEvaluateException {
		BigDecimal[] c = new BigDecimal[n.getNoOfClocks()];
		Arrays.fill(c, BigDecimal.ZERO);
		ConcreteState r = state(n, BigDecimal.ZERO, n.initLoc.clone(), n.initVars(), c);
		if (r == null) throw new EngineException("The initial state violates the invariants.");
		return r;
	}

	public ConcreteState concreteInitial(TalvitecSystem s, String strategy) throws EngineException, CannotEvaluateException {
		Net n = net(s);
		n.strategy = strategy == null || strategy.isEmpty() ? null : n.strategies.get(strategy);
		if (n.strategy == null && strategy != null && !strategy.isEmpty()) throw new EngineException("Unknown strategy: " + strategy);
		ConcreteState r = n.last = start(n);
		n.resetChart();
		gantt(n, BigDecimal.ZERO);
		return r;
	}

	public ConcreteSuccessor concreteSuccessor(TalvitecSystem s, ConcreteState st, SystemEdgeSelect[] edges, BigDecimal time, BigDecimal delay) throws EngineException, CannotEvaluateException {
		Net n = net(s);
		int[] l = n.locIndices(st.getLocations());
		Move m = null;
		if (edges != null && edges.length > 0) {
			for (Move x : moves(n, l, st.getVariableValues(), new ArrayList<>())) m = Arrays.equals(x.sel, edges) ? x : m;
			if (m == null) throw new EngineException("The transition is not enabled.");
		} else {
			m = new Move();
			m.l2 = l;
			m.v2 = st.getVariableValues();
			m.sel = edges;
		}
		if (!window(n, st, m).contains(delay)) throw new EngineException("The delay " + delay + " is not allowed here.");
		ConcreteState next = n.last = fire(n, st, m, delay);
		List<CannotEvaluateException> errors = new ArrayList<>();
		ArrayList<ConcreteTransition> r = new ArrayList<>();
		int[] l2 = n.locIndices(next.getLocations());
		for (Move x : moves(n, l2, next.getVariableValues(), errors)) {
			try {
				Window w = window(n, next, x);
				r.add(new ConcreteTransition(x.sel, new Limit(w.lo, w.los), new Limit(w.hi, w.his), !w.isEmpty()
						&& (n.strategy == null || n.strategy.contains(key(l2, next.getVariableValues(), x.sel)))));
			} catch (CannotEvaluateException e) {
				errors.add(e);
			}
		}
		return new ConcreteSuccessor(next, r.toArray(new ConcreteTransition[0]), errors.isEmpty() ? null : errors.get(0));
	}

	/** Extends the chart's rows with the locations of the last concrete state. */
	public GanttChart gantt(TalvitecSystem s, BigDecimal time) throws EngineException {
		Net n = net(s);
		GanttChart g = n.getGanttChart();
		if (g == null || n.last == null) return g;
		BigDecimal at = n.last.getTime();
		for (int p = 0; p < g.getNoOfRows(); p++) {
			List<GanttChart.Bar> bars = g.getBars(p);
			String name = n.last.getLocations()[p].getLocation().getName();
			GanttChart.Bar b = bars.isEmpty() ? null : bars.get(bars.size() - 1);
			if (b != null && b.end == null && (b.name.equals(name) || b.start.compareTo(at) >= 0)) {
				b.name = name;
				continue;
			}
			if (b != null && b.end == null) b.end = at;
			bars.add(new GanttChart.Bar(name, at, null));
		}
		if (time.compareTo(g.getEndTime()) > 0) g.setEndTime(time);
		return g;
	}

	public ArrayList<String> strategies(TalvitecSystem current) {
		return current instanceof Net ? new ArrayList<>(new TreeSet<>(((Net) current).strategies.keySet())) : new ArrayList<>();
	}

	/** One random run up to time end; the expressions' values along it become the plot data. */
	private QueryResult simulate(Net n, BigDecimal end, String text, QueryFeedback fb) throws EngineException, CannotEvaluateException {
		ArrayList<String> names = new ArrayList<>();
		List<Expr> es = n.exprs(text, names);
		List<List<double[]>> points = new ArrayList<>();
		for (int i = 0; i < es.size(); i++) points.add(new ArrayList<>());
		ConcreteState s = n.last = start(n);
		n.resetChart();
		gantt(n, BigDecimal.ZERO);
		ArrayList<ConcreteTransitionRecord> records = new ArrayList<>();
		records.add(new ConcreteTransitionRecord(BigDecimal.ZERO, null, s));
		fb.setLength(end.intValue());
		while (records.size() < 10000) {
			if (cancelled) throw new CannotEvaluateException("Cancelled");
			fb.setCurrent(s.getTime().intValue());
			sample(n, es, points, s, BigDecimal.ZERO);
			BigDecimal left = end.subtract(s.getTime());
			ArrayList<Object[]> choices = new ArrayList<>();
			for (Move m : moves(n, n.locIndices(s.getLocations()), s.getVariableValues(), null)) {
				Window w = window(n, s, m);
				if (!w.isEmpty()) choices.add(new Object[] { m, w });
			}
			Object[] pick = choices.isEmpty() ? null : choices.get(random.nextInt(choices.size()));
			BigDecimal d = pick == null ? s.getInvariant().getValue() : delay((Window) pick[1]);
			if (d == null || d.compareTo(left) > 0 || pick == null) {
				sample(n, es, points, s, d == null || d.compareTo(left) > 0 ? left : d);
				break;
			}
			sample(n, es, points, s, d);
			s = n.last = fire(n, s, (Move) pick[0], d);
			gantt(n, s.getTime());
			records.add(new ConcreteTransitionRecord(d, ((Move) pick[0]).sel, s));
		}
		String message = "Simulated " + (records.size() - 1) + " transitions up to time " + end + ".";
		QueryResult r = new QueryResult(1, message);
		double[][][] data = new double[es.size()][][];
		for (int i = 0; i < data.length; i++) data[i] = points.get(i).toArray(new double[0][]);
		r.setPlots(names.toArray(new String[0]), data);
		fb.setTraceSMC(r.getResult(), message, records, 0, r);
		return r;
	}

	private BigDecimal delay(Window w) {
		BigDecimal hi = w.hi == null ? w.lo.add(BigDecimal.TEN) : w.hi;
		BigDecimal d = w.lo.add(hi.subtract(w.lo).multiply(BigDecimal.valueOf(random.nextDouble()))).setScale(2, RoundingMode.DOWN);
		return w.contains(d) ? d : w.lo.add(hi).divide(BigDecimal.valueOf(2));
	}

	private static void sample(Net n, List<Expr> es, List<List<double[]>> points, ConcreteState s, BigDecimal d) throws CannotEvaluateException {
		for (int i = 0; i < es.size(); i++) {
			Expr e = es.get(i);
			double v = e.op.equals("clk") ? s.getClockValues()[e.v].add(d).doubleValue() : e.eval(s.getVariableValues(), n.locIndices(s.getLocations()));
			points.get(i).add(new double[] { s.getTime().add(d).doubleValue(), v });
		}
	}
}
