package app.simulator;

/**
 * A substitution in test code that cannot be resolved against the trace state.
 */
public final class TraceCodeException extends Exception {
	/**
	 * Checked, so callers substituting test code must handle unresolved substitutions.
	 */
	public TraceCodeException(String message) {
		super(message);
	}
}
