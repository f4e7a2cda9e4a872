package com.talvitec.engine;

/**
 * The engine cannot do what was asked.
 */
public class EngineException extends Exception {

	/**
	 * Checked; the message is the only detail carried.
	 */
	public EngineException(String message) {
		super(message);
	}
}
