/*
 * Stand-in for the engine's server (not the real engine): a system compiled from a model document,
 * with the problems found on the way.
 */
package com.talvitec.server;

import com.talvitec.engine.*;
import com.talvitec.model.core2.*;
import com.talvitec.model.system.*;
import com.talvitec.model.system.Process;
import com.talvitec.model.system.concrete.ConcreteState;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

final class Net extends TalvitecSystem {

	/** Clock-free conjuncts, and clock bounds "x op e" or "x - y op e" with e clock-free. */
	static final class Cond {
		Expr data;
		ArrayList<Expr> atoms = new ArrayList<>();
	}

	/** An edge with its compiled labels. */
	static final class Ed {
		SystemEdgeSelect sel;
		int src, dst, chan = -1;
		boolean send;
		Cond guard;
		List<Expr> upd;
		String gpath, apath;
	}

	private final ArrayList<Problem> problems;
	private final Map<String, Expr> globals = new HashMap<>();
	/** The names a query may use: globals, "P.x" and "P.Location". */
	private final Map<String, Expr> names = new HashMap<>();
	private final ArrayList<Integer> init = new ArrayList<>();
	final ArrayList<Expr> after = new ArrayList<>();
	String declPath = "";
	SystemLocation[][] locs;
	Cond[][] inv;
	Ed[][] edges;
	int[] initLoc, max;
	final Map<String, Set<String>> strategies = new HashMap<>();
	/** The strategy of the concrete simulation and its last state (for the Gantt chart). */
	Set<String> strategy;
	ConcreteState last;

	Net(Document doc, ArrayList<Problem> problems) {
		super(doc);
		this.problems = problems;
	}

	private static String str(Element e, String name) {
		Object o = e.getPropertyValue(name);
		return o == null ? "" : o.toString();
	}

	private static String path(Element e, String name) {
		Property p = e.getProperty(name);
		return p == null ? "" : p.getXPath();
	}

	private void problem(String path, String message) {
		for (Problem p : problems) if (p.getPath().equals(path) && p.getMessage().equals(message)) return;
		problems.add(new Problem("error", path, message));
	}

	private void unknowns(Expr.Parser ps, String path) {
		for (String n : ps.unknown) problem(path, "Unknown identifier: " + n);
	}

	/** Compiles the document; false when errors were found. */
	boolean compile() {
		int errors = problems.size();
		declPath = path(document, "declaration");
		decls(str(document, "declaration"), "", globals, declPath);
		Map<String, Template> tpl = new HashMap<>();
		for (Template t : document.getTemplates()) tpl.put(t.getName(), t);
		Map<String, Template> alias = new HashMap<>(tpl);
		ArrayList<String> pn = new ArrayList<>();
		String spath = path(document, "system");
		String sys = str(document, "system").replaceAll("(?s)/\\*.*?\\*/|//[^\n]*", " ");
		Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\\w+)\\s*\\(\\s*\\)\\s*;").matcher(sys);
		while (m.find()) {
			if (tpl.containsKey(m.group(2))) alias.put(m.group(1), tpl.get(m.group(2)));
			else problem(spath, "Unknown identifier: " + m.group(2));
		}
		m = Pattern.compile("system\\s+(\\w+(\\s*,\\s*\\w+)*)\\s*;").matcher(sys);
		for (String n : m.find() ? m.group(1).split("\\W+") : new String[0]) {
			if (alias.containsKey(n)) pn.add(n);
			else problem(spath, "Unknown identifier: " + n);
		}
		if (pn.isEmpty()) problem(spath, "Syntax error: no 'system P, Q;' line");
		int np = pn.size();
		locs = new SystemLocation[np][];
		inv = new Cond[np][];
		edges = new Ed[np][];
		initLoc = new int[np];
		for (int i = 0; i < np; i++) process(i, pn.get(i), alias.get(pn.get(i)));
		names.putAll(globals);
		max = new int[clocks.size()];
		for (int i = 0; i < np; i++) {
			for (Cond c : inv[i]) bump(c);
			for (Ed e : edges[i]) bump(e.guard);
		}
		return problems.size() == errors;
	}

	private void process(int i, String name, Template t) {
		Process p = new Process(name, i, t);
		processes.add(p);
		Map<String, Expr> local = new HashMap<>();
		decls(str(t, "declaration"), name + ".", local, path(t, "declaration"));
		Function<String, Expr> sc = s -> local.containsKey(s) ? local.get(s) : globals.get(s);
		List<Location> ls = t.getLocations();
		locs[i] = new SystemLocation[ls.size()];
		inv[i] = new Cond[ls.size()];
		for (int k = 0; k < ls.size(); k++) {
			Location l = ls.get(k);
			locs[i][k] = new SystemLocation(p, l, k);
			inv[i][k] = cond(str(l, "invariant"), sc, path(l, "invariant"));
			Expr e = new Expr("loc", null, null);
			e.v = i;
			e.w = k;
			names.put(name + "." + l.getName(), e);
		}
		initLoc[i] = ls.indexOf(t.getInit());
		if (initLoc[i] < 0) {
			problem(path(t, "name"), "No initial location in " + t.getName());
			initLoc[i] = 0;
		}
		List<Edge> es = t.getEdges();
		edges[i] = new Ed[es.size()];
		for (int k = 0; k < es.size(); k++) {
			Edge e = es.get(k);
			Ed d = edges[i][k] = new Ed();
			p.getEdges().add(d.sel = new SystemEdgeSelect(p, e, k));
			d.src = ls.indexOf(e.getSource());
			d.dst = ls.indexOf(e.getTarget());
			d.guard = cond(str(e, "guard"), sc, d.gpath = path(e, "guard"));
			String sy = str(e, "synchronisation").trim(), spath = path(e, "synchronisation");
			Matcher m = Pattern.compile("(\\w+)\\s*([!?])").matcher(sy);
			Expr ch = m.matches() ? sc.apply(m.group(1)) : null;
			if (ch != null && ch.op.equals("chan")) {
				d.chan = ch.v;
				d.send = m.group(2).equals("!");
			} else if (!sy.isEmpty()) {
				problem(spath, ch != null ? m.group(1) + " is not a channel" : m.matches() ? "Unknown identifier: " + m.group(1) : "Syntax error: a! or a? expected");
			}
			Expr.Parser ps = new Expr.Parser(str(e, "assignment"), sc);
			d.upd = updates(ps, d.apath = path(e, "assignment"));
			if (!ps.done()) problem(d.apath, "Syntax error: unexpected '" + ps.peek() + "'");
			unknowns(ps, d.apath);
		}
		for (Map.Entry<String, Expr> e : local.entrySet()) names.put(name + "." + e.getKey(), e.getValue());
	}

	private void bump(Cond c) {
		for (Expr a : c.atoms) {
			for (Expr x : new Expr[] { a.a, a.a.a, a.a.b }) {
				if (x != null && x.op.equals("clk")) max[x.v] = Math.max(max[x.v], a.b.max());
			}
		}
	}

	/** Declarations: int, int[lo,hi], bool, const, clock, chan, and after_update { ... }. */
	private void decls(String text, String prefix, Map<String, Expr> m, String path) {
		Expr.Parser ps = new Expr.Parser(text, s -> m.containsKey(s) ? m.get(s) : globals.get(s));
		try {
			while (!ps.done()) {
				if (ps.at("after_update")) {
					ps.next();
					ps.expect("{");
					after.addAll(updates(ps, path));
					ps.expect("}");
					if (ps.at(";")) ps.next();
					continue;
				}
				boolean cnst = ps.at("const");
				if (cnst) ps.next();
				String type = ps.ident();
				int lo = -32768, hi = 32767;
				if (type.equals("int") && ps.at("[")) {
					ps.next();
					lo = ps.expr().eval(null, null);
					ps.expect(",");
					hi = ps.expr().eval(null, null);
					ps.expect("]");
				} else if (type.equals("bool")) {
					lo = 0;
					hi = 1;
				} else if (!type.matches("int|clock|chan")) {
					throw new IllegalArgumentException("Syntax error: unknown type '" + type + "'");
				}
				do {
					String n = ps.ident();
					int val = 0;
					if (ps.at("=")) {
						ps.next();
						val = ps.expr().eval(initVars(), null);
					}
					Expr e = new Expr(cnst ? "num" : type.equals("clock") ? "clk" : type.equals("chan") ? "chan" : "var", null, null);
					e.name = prefix + n;
					e.lo = lo;
					e.hi = hi;
					e.v = cnst ? val : type.equals("clock") ? clocks.size() : type.equals("chan") ? channels.size() : variables.size();
					(cnst ? new ArrayList<String>() : type.equals("clock") ? clocks : type.equals("chan") ? channels : variables).add(e.name);
					if (e.op.equals("var")) {
						init.add(val);
						if (val < lo || val > hi) problem(path, "Initial value out of range: " + e.name);
					}
					m.put(n, e);
				} while (ps.at(",") && ps.next() != null);
				ps.expect(";");
			}
		} catch (IllegalArgumentException | CannotEvaluateException | NullPointerException e) {
			problem(path, e instanceof NullPointerException ? "Not a constant expression" : e.getMessage());
		}
		unknowns(ps, path);
	}

	private List<Expr> updates(Expr.Parser ps, String path) {
		try {
			List<Expr> r = ps.list("}");
			for (Expr e : r) {
				if (!e.isUpdate() || e.a.op.equals("clk") && e.b.has("clk")) {
					throw new IllegalArgumentException("Syntax error: not an update");
				}
			}
			return r;
		} catch (IllegalArgumentException e) {
			problem(path, e.getMessage());
			ps.p = ps.tokens.size();
			return new ArrayList<>();
		}
	}

	private Cond cond(String text, Function<String, Expr> sc, String path) {
		Cond c = new Cond();
		Expr.Parser ps = new Expr.Parser(text, sc);
		try {
			if (!ps.done()) {
				split(ps.expr(), c);
				if (!ps.done()) throw new IllegalArgumentException("Syntax error: unexpected '" + ps.peek() + "'");
			}
		} catch (IllegalArgumentException e) {
			problem(path, e.getMessage());
		}
		unknowns(ps, path);
		return c;
	}

	private static void split(Expr e, Cond c) {
		if (e.op.equals("&&")) {
			split(e.a, c);
			split(e.b, c);
			return;
		}
		if (e.isUpdate()) throw new IllegalArgumentException("Syntax error: assignment in a condition");
		if (!e.has("clk")) {
			c.data = c.data == null ? e : new Expr("&&", c.data, e);
			return;
		}
		String op = e.op;
		Expr l = e.a, r = e.b;
		if (r != null && r.has("clk") && !l.has("clk")) {
			l = e.b;
			r = e.a;
			op = op.replace('<', '#').replace('>', '<').replace('#', '>');
		}
		if (!op.matches("<|<=|>|>=|==") || r.has("clk") || !(l.op.equals("clk") || l.op.equals("-") && l.a.op.equals("clk") && l.b.op.equals("clk"))) {
			throw new IllegalArgumentException("Unsupported clock constraint");
		}
		c.atoms.add(new Expr(op, l, r));
	}

	/** A query's state formula. */
	Cond query(String text) throws CannotEvaluateException {
		List<Expr> es = exprs(text, new ArrayList<>());
		Cond c = new Cond();
		try {
			if (es.size() != 1) throw new IllegalArgumentException("Syntax error: one formula expected");
			split(es.get(0), c);
		} catch (IllegalArgumentException e) {
			throw new CannotEvaluateException(e.getMessage());
		}
		bump(c);
		return c;
	}

	/** Comma-separated expressions of a query; their texts go to texts. */
	List<Expr> exprs(String text, List<String> texts) throws CannotEvaluateException {
		Expr.Parser ps = new Expr.Parser(text, names::get);
		List<Expr> r = new ArrayList<>();
		try {
			while (!ps.done()) {
				int p0 = ps.p;
				r.add(ps.expr());
				texts.add(text.substring(ps.starts.get(p0), ps.starts.get(ps.p - 1) + ps.tokens.get(ps.p - 1).length()));
				if (!ps.done()) ps.expect(",");
			}
		} catch (IllegalArgumentException e) {
			throw ps.error(e.getMessage(), ps.p - 1, ps.p - 1);
		}
		if (!ps.unknown.isEmpty()) throw ps.error("Unknown identifier: " + ps.unknown.get(0), ps.first[0], ps.first[1]);
		return r;
	}

	int[] initVars() {
		return init.stream().mapToInt(Integer::intValue).toArray();
	}

	void resetChart() {
		ArrayList<String> rows = new ArrayList<>();
		for (Process p : processes) rows.add(p.getName());
		ganttChart = new GanttChart(rows);
	}

	/** Clock bounds {i, j, raw} (x_i - x_j by raw) added to r; null if the data part is false. */
	static List<int[]> bounds(Cond c, int[] v, int[] l, List<int[]> r) throws CannotEvaluateException {
		if (r == null || c.data != null && c.data.eval(v, l) == 0) return null;
		for (Expr a : c.atoms) {
			boolean one = a.a.op.equals("clk");
			int i = one ? a.a.v : a.a.a.v, j = one ? 0 : a.a.b.v, x = a.b.eval(v, l);
			if (a.op.startsWith("<") || a.op.equals("==")) r.add(new int[] { i, j, x << 1 | (a.op.equals("<") ? 0 : 1) });
			if (a.op.startsWith(">") || a.op.equals("==")) r.add(new int[] { j, i, -x << 1 | (a.op.equals(">") ? 0 : 1) });
		}
		return r;
	}

	/** The bounds of the invariants of the locations; null if one is false. */
	List<int[]> inv(int[] l, int[] v) throws CannotEvaluateException {
		List<int[]> r = new ArrayList<>();
		for (int p = 0; p < l.length; p++) r = bounds(inv[p][l[p]], v, l, r);
		return r;
	}

	int[] locIndices(SystemLocation[] s) {
		int[] l = new int[s.length];
		for (int p = 0; p < l.length; p++) l[p] = s[p].getIndex();
		return l;
	}

	SystemLocation[] locations(int[] l) {
		SystemLocation[] s = new SystemLocation[l.length];
		for (int p = 0; p < l.length; p++) s[p] = locs[p][l[p]];
		return s;
	}
}
