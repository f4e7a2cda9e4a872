package com.talvitec.model.system.concrete;

import java.math.BigDecimal;

/**
 * A bound on the delay from the current state; a null value is unbounded.
 */
public class Limit {

	private final BigDecimal value;
	private final boolean strict;

	/**
	 * A null value means no bound. strict tells whether the bound itself is excluded.
	 */
	public Limit(BigDecimal value, boolean strict) {
		this.value = value;
		this.strict = strict;
	}

	public BigDecimal getValue() {
		return value;
	}

	public boolean isStrict() {
		return strict;
	}

	/** True when the bound is at or below t. */
	public boolean isLowerBoundOf(BigDecimal t) {
		// An unbounded limit is never a lower bound. Strictness is ignored here and in
		// isUpperBoundOf.
		return value != null && value.compareTo(t) <= 0;
	}

	/** True when the bound is at or above t. */
	public boolean isUpperBoundOf(BigDecimal t) {
		// An unbounded limit is always an upper bound.
		return value == null || value.compareTo(t) >= 0;
	}
}
