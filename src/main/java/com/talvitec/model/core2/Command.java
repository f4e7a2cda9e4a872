package com.talvitec.model.core2;

/**
 * An undoable change; execute() also serves as redo.
 */
public interface Command
{
	/**
	 * Must be repeatable after undo, since redo calls it again.
	 */
	void execute();

	void undo();
}
