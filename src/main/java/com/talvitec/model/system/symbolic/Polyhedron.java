package com.talvitec.model.system.symbolic;

/**
 * A clock zone; raw[i*n+j] bounds x_i - x_j as bound << 1 | (strict ? 0 : 1), INF none.
 */
public class Polyhedron {

	public static final int INF = Integer.MAX_VALUE;
	private final int n;
	private final int[] raw;

	public Polyhedron(int n, int[] raw) {
		this.n = n;
		this.raw = raw;
	}

	public int[] getRaw() {
		return raw;
	}

	/**
	 * Plain bounds: [0][i] the lower and [i][0] the upper bound of clock i, [i][j] the upper bound
	 * of x_i - x_j; Integer.MAX_VALUE for unbounded.
	 */
	public int[][] getDBM() {
		final int[][] d = new int[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				final int r = raw[i * n + j];
				// Row 0 holds x_0 - x_i, the negated lower bound, so it is negated back. For c >=
				// 3 (non-strict) the raw entry is (-3 << 1) | 1 = -5; -5 >> 1 = -3, and negated
				// that gives 3. The arithmetic shift keeps the sign.
				d[i][j] = r == INF ? INF : (i == 0 ? -(r >> 1) : r >> 1);
			}
		}
		return d;
	}

	public boolean isStrict(int i, int j) {
		final int r = raw[i * n + j];
		return r != INF && (r & 1) == 0;
	}
}
