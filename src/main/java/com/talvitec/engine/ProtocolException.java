package com.talvitec.engine;

/**
 * A trace file that does not fit the format or the system.
 */
public class ProtocolException extends Exception {

	/**
	 * Thrown by Parser for a wrong header, an unmatched step or an engine failure.
	 */
	public ProtocolException(String message) {
		super(message);
	}
}
