package com.talvitec.engine;

/**
 * A problem found in a model: type "error" or "warning", the XPath of the property, a message.
 */
public class Problem {

	private final String type, path, message;

	/**
	 * Immutable; the type is meant to be "error" or "warning" but is not checked.
	 */
	public Problem(String type, String path, String message) {
		this.type = type;
		this.path = path;
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public String getPath() {
		return path;
	}

	public String getMessage() {
		return message;
	}
}
