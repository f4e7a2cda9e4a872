package com.talvitec.model.core2;

/**
 * Called after both texts are set, and only when one of them changed.
 */
public interface QueryListener
{
	/** external is true for a change from outside the editors (undo, redo). */
	void queryChanged(Query query, boolean external);
}
