/*
 * Stand-in for the engine's server (not the real engine): expressions of the model language,
 * their parser and their evaluation over a variable vector and the processes' locations.
 */
package com.talvitec.server;

import com.talvitec.engine.CannotEvaluateException;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;

final class Expr {

	/** "num", "var", "clk", "loc", "chan", or an operator ("neg", "!", "p++" postfix, "++" prefix ...). */
	final String op;
	Expr a, b;
	/** Literal value, or the index of the variable, clock, channel or process. */
	int v;
	/** Location index of "loc"; the range of a "var". */
	int w, lo, hi;
	String name;

	Expr(String op, Expr a, Expr b) {
		this.op = op;
		this.a = a;
		this.b = b;
	}

	static Expr num(int v) {
		Expr e = new Expr("num", null, null);
		e.v = v;
		return e;
	}

	boolean has(String kind) {
		return op.equals(kind) || a != null && a.has(kind) || b != null && b.has(kind);
	}

	boolean isUpdate() {
		return op.matches("[-+*/%]?=|p?(\\+\\+|--)");
	}

	int eval(int[] s, int[] l) throws CannotEvaluateException {
		switch (op) {
		case "num": return v;
		case "var": return s[v];
		case "loc": return l[v] == w ? 1 : 0;
		case "clk": throw new CannotEvaluateException("Clock " + name + " used as a value");
		case "neg": return -a.eval(s, l);
		case "!": return a.eval(s, l) == 0 ? 1 : 0;
		case "&&": return a.eval(s, l) != 0 && b.eval(s, l) != 0 ? 1 : 0;
		case "||": return a.eval(s, l) != 0 || b.eval(s, l) != 0 ? 1 : 0;
		case "=": return set(s, b.eval(s, l));
		case "++": return set(s, s[a.v] + 1);
		case "--": return set(s, s[a.v] - 1);
		case "p++": set(s, s[a.v] + 1); return s[a.v] - 1;
		case "p--": set(s, s[a.v] - 1); return s[a.v] + 1;
		}
		if (op.length() == 2 && op.charAt(1) == '=' && "+-*/%".indexOf(op.charAt(0)) >= 0) {
			return set(s, bin(op.substring(0, 1), s[a.v], b.eval(s, l)));
		}
		return bin(op, a.eval(s, l), b.eval(s, l));
	}

	private int set(int[] s, int r) throws CannotEvaluateException {
		if (r < a.lo || r > a.hi) throw new CannotEvaluateException("Value out of range: " + a.name + " = " + r);
		return s[a.v] = r;
	}

	private static int bin(String op, int x, int y) throws CannotEvaluateException {
		if ((op.equals("/") || op.equals("%")) && y == 0) throw new CannotEvaluateException("Division by zero");
		switch (op) {
		case "+": return x + y;
		case "-": return x - y;
		case "*": return x * y;
		case "/": return x / y;
		case "%": return x % y;
		}
		int c = Integer.compare(x, y);
		return op.contains("<") && c < 0 || op.contains(">") && c > 0 || op.contains("=") && (c == 0 ^ op.equals("!=")) ? 1 : 0;
	}

	/** A bound on the values the expression takes, for the extrapolation constants. */
	int max() {
		try {
			return has("var") ? 32767 : Math.abs(eval(null, null));
		} catch (CannotEvaluateException e) {
			return 1;
		}
	}

	/** Tokens and recursive descent over them; names are resolved through the scope. */
	static final class Parser {
		private static final Pattern TOKEN = Pattern.compile("\\d+|[A-Za-z_]\\w*|&&|\\|\\||[-+*/%=!<>]=|\\+\\+|--|\\S");
		List<String> tokens = new ArrayList<>();
		int p;
		Function<String, Expr> scope;
		List<String> unknown = new ArrayList<>();
		/** Token start offsets; the tokens of the first unknown name. */
		List<Integer> starts = new ArrayList<>();
		int[] first;

		Parser(String text, Function<String, Expr> scope) {
			Matcher m = TOKEN.matcher(Pattern.compile("(?s)/\\*.*?\\*/|//[^\n]*").matcher(text).replaceAll(c -> " ".repeat(c.group().length())));
			while (m.find() && starts.add(m.start())) tokens.add(m.group());
			this.scope = scope;
		}

		String peek() {
			return p < tokens.size() ? tokens.get(p) : "";
		}

		boolean at(String... t) {
			for (String s : t) if (peek().equals(s)) return true;
			return false;
		}

		String next() {
			if (p >= tokens.size()) throw new IllegalArgumentException("Syntax error: unexpected end");
			return tokens.get(p++);
		}

		void expect(String t) {
			if (!next().equals(t)) {
				throw new IllegalArgumentException("Syntax error: expected '" + t + "' before '" + tokens.get(p - 1) + "'");
			}
		}

		String ident() {
			String t = next();
			if (!t.matches("[A-Za-z_]\\w*")) throw new IllegalArgumentException("Syntax error: unexpected '" + t + "'");
			return t;
		}

		/** The error at tokens a..b, with their columns (from 1) in the text. */
		CannotEvaluateException error(String message, int a, int b) {
			CannotEvaluateException x = new CannotEvaluateException(message);
			if (b >= 0 && b < tokens.size()) {
				x.startColumn = starts.get(a) + 1;
				x.endColumn = starts.get(b) + tokens.get(b).length();
			}
			return x;
		}

		boolean done() {
			return p >= tokens.size();
		}

		/** Comma-separated expressions up to the end or the token. */
		List<Expr> list(String end) {
			List<Expr> r = new ArrayList<>();
			while (!done() && !at(end)) {
				r.add(expr());
				if (!at(end) && !done()) expect(",");
			}
			return r;
		}

		Expr expr() {
			Expr e = or(0);
			if (at("=", "+=", "-=", "*=", "/=", "%=")) return assign(next(), e, expr());
			return e;
		}

		private Expr assign(String op, Expr target, Expr value) {
			if (!target.op.equals("var") && !(target.op.equals("clk") && op.equals("="))) {
				throw new IllegalArgumentException("Syntax error: cannot assign to this expression");
			}
			return new Expr(op, target, value);
		}

		private static final String[][] LEVELS = { { "||", "or" }, { "&&", "and" }, { "<", "<=", ">", ">=", "==", "!=" }, { "+", "-" }, { "*", "/", "%" } };

		/** Binary operators, loosest first. */
		private Expr or(int k) {
			if (k == LEVELS.length) return unary();
			Expr e = or(k + 1);
			while (at(LEVELS[k])) {
				String op = next();
				e = new Expr(op.equals("or") ? "||" : op.equals("and") ? "&&" : op, e, or(k + 1));
			}
			return e;
		}

		private Expr unary() {
			if (at("-")) {
				next();
				return new Expr("neg", unary(), null);
			}
			if (at("!", "not")) {
				next();
				return new Expr("!", unary(), null);
			}
			if (at("++", "--")) return assign(next(), unary(), null);
			Expr e = primary();
			return at("++", "--") ? assign("p" + next(), e, null) : e;
		}

		private Expr primary() {
			String t = next();
			if (t.equals("(")) {
				Expr e = expr();
				expect(")");
				return e;
			}
			if (t.matches("\\d+")) return num(Integer.parseInt(t));
			if (t.equals("true") || t.equals("false")) return num(t.equals("true") ? 1 : 0);
			int at = --p;
			String name = ident();
			if (at(".")) {
				next();
				name += "." + ident();
			}
			Expr e = scope.apply(name);
			if (e == null) {
				// a stand-in variable, so that the name is the only problem reported
				first = unknown.isEmpty() ? new int[] { at, p - 1 } : first;
				unknown.add(name);
				Expr u = new Expr("var", null, null);
				u.name = name;
				return u;
			}
			return e;
		}
	}
}
