package com.talvitec.model.core2;

import java.util.ArrayDeque;

/**
 * Undo and redo stacks of executed commands.
 */
public class CommandManager
{
	private final ArrayDeque<Command> done = new ArrayDeque<>(), undone = new ArrayDeque<>();

	/** Runs the command and records it; a new command drops the redo history. */
	public void execute(Command command)
	{
		command.execute();
		done.push(command);
		// A new command leaves the undone ones unreachable, so they are dropped.
		undone.clear();
	}

	/** The newest command that can be undone, or null. */
	public Command getLastCommand()
	{
		return done.peek();
	}

	public void undo()
	{
		// Undo or redo with an empty stack does nothing.
		if (!done.isEmpty()) {
			Command command = done.pop();
			command.undo();
			undone.push(command);
		}
	}

	public void redo()
	{
		if (!undone.isEmpty()) {
			Command command = undone.pop();
			command.execute();
			done.push(command);
		}
	}
}
