/*
 * The result of one concrete step: the state reached, the transitions leaving it, and the first
 * evaluation failure, or null if there was none. EngineTest shows a failure can come with a usable
 * state and the transitions that remain, so callers check getException and can still use the rest.
 */
package com.talvitec.model.system.concrete;

import com.talvitec.engine.CannotEvaluateException;

/**
 * The new state, its transitions and the first evaluation failure (or null).
 */
public class ConcreteSuccessor {

	private final ConcreteState state;
	private final ConcreteTransition[] transitions;
	private final CannotEvaluateException exception;

	public ConcreteSuccessor(ConcreteState state, ConcreteTransition[] transitions, CannotEvaluateException exception) {
		this.state = state;
		this.transitions = transitions;
		this.exception = exception;
	}

	public ConcreteState getState() {
		return state;
	}

	public ConcreteTransition[] getTransitions() {
		return transitions;
	}

	public CannotEvaluateException getException() {
		return exception;
	}
}
