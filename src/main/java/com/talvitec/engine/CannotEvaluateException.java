package com.talvitec.engine;

/**
 * An expression cannot be evaluated (e.g. division by zero); errorPath: the property's XPath.
 */
public class CannotEvaluateException extends Exception {

	/**
	 * Default to empty strings rather than null; positions default to 0.
	 */
	public String errorPath = "";
	public String errorContext = "";
	public int startLine, endLine, startColumn, endColumn;

	public CannotEvaluateException(String message) {
		super(message);
	}
}
