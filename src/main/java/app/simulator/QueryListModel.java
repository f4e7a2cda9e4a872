package app.simulator;

import com.talvitec.model.core2.Query;
import com.talvitec.model.core2.QueryList;
import com.talvitec.model.core2.QueryListListener;

import javax.swing.AbstractListModel;

/**
 * The queries of a query list as rows of a JList; it follows the list's insertions and removals.
 */
public class QueryListModel extends AbstractListModel implements QueryListListener {

	private final QueryList list;

	public QueryListModel(final QueryList list) {
		this.list = list;
		// The model registers itself with the list it shows.
		list.addQueryListListener(this);
	}

	public int getSize() {
		return list.size();
	}

	public Object getElementAt(final int i) {
		return list.get(i);
	}

	public void fireQueryChanged(final int i) {
		// A negative index is ignored, so callers can pass -1 without checking.
		if (i >= 0) {
			fireContentsChanged(this, i, i);
		}
	}

	@Override
	public void queryAdded(final Query q, final int i) {
		// Each event covers exactly one row.
		fireIntervalAdded(this, i, i);
	}

	@Override
	public void queryRemoved(final Query q, final int i) {
		fireIntervalRemoved(this, i, i);
	}
}
