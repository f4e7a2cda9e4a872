/*
 * Callbacks a QueryList sends after inserting or removing a query at index.
 */
package com.talvitec.model.core2;

public interface QueryListListener
{
	void queryAdded(Query query, int index);

	void queryRemoved(Query query, int index);
}
