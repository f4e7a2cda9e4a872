package com.talvitec.engine;

/**
 * The outcome of a query. Status 0 not checked, 1 satisfied, 2 maybe satisfied, 3 maybe not
 * satisfied, 4 not satisfied, 5 error (with its exception).
 */
public class QueryResult {

	private final int status;
	private final CannotEvaluateException exception;
	private String message;
	private String[] plotNames;
	private double[][][] plotData;

	public QueryResult() {
		// Status 0, not checked, with an empty message.
		this(0, "");
	}

	public QueryResult(int status, String message) {
		this.status = status;
		this.message = message;
		this.exception = null;
	}

	public QueryResult(CannotEvaluateException exception) {
		this.status = 5;
		this.message = exception.getMessage();
		this.exception = exception;
	}

	public int getStatus() {
		return status;
	}

	/** 'T' satisfied, 'F' not satisfied, 'E' error, '?' otherwise. */
	public char getResult() {
		// Statuses 0, 2 and 3 all give '?', so maybe-results never read as 'T' or 'F'.
		return status == 1 ? 'T' : status == 4 ? 'F' : status == 5 ? 'E' : '?';
	}

	public CannotEvaluateException getException() {
		return exception;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setPlots(String[] names, double[][][] data) {
		plotNames = names;
		plotData = data;
	}

	/** The expressions of a simulate query, null when the result has no plot data. */
	public String[] getPlotNames() {
		return plotNames;
	}

	/** The points {time, value} of expression i along the simulated run. */
	public double[][] getPlotData(int i) {
		// Throws when no plots were set or i is out of range; check getPlotNames first.
		return plotData[i];
	}

	@Override
	public String toString() {
		// The message is the string form; from an exception it is that exception's message, which
		// may be null.
		return message;
	}
}
