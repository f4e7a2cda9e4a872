package app.simulator;

import com.talvitec.model.system.concrete.ConcreteState;
import com.talvitec.model.system.concrete.ConcreteTransitionRecord;

import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.AbstractListModel;

/**
 * The concrete trace as a list: even positions hold states, odd positions the transition records
 * between them.
 */
public class TraceModel extends AbstractListModel {

    /**
     * Invariant: states at even positions, records at odd ones; a non-empty list ends in a state
     * as long as addRecord gets a state index.
     */
    protected final ArrayList<Object> elements = new ArrayList<Object>();

    public TraceModel() {
    }

    public int getSize() {
        return elements.size();
    }

    public Object getElementAt(int i) {
        return elements.get(i);
    }

    public static boolean isStateIndex(int i) {
        return i % 2 == 0;
    }

    public static boolean isTransitionIndex(int i) {
        return i % 2 != 0;
    }

    /** Removes all positions from i on. */
    protected void cut(int i) {
        int n = elements.size();
        // Cutting at or past the end removes nothing and fires no event.
        if (i < n) {
            elements.subList(i, n).clear();
            fireIntervalRemoved(this, i, n - 1);
        }
    }

    /** The last state position whose time is at or before the given time, or 0. */
    public int binarySearch(BigDecimal time) {
        // Searches state ordinals, not positions: 5 elements give hi = 2 (positions 0, 2, 4); an
        // empty list gives hi = 0 and returns 0 without reading.
        int lo = 0, hi = (elements.size() - 1) / 2;
        while (lo < hi) {
            // Rounds up so that lo = mid always moves; rounding down would loop forever when hi =
            // lo + 1.
            int mid = (lo + hi + 1) / 2;
            // Assumes times never decrease along the trace; state 0 is returned even when its time
            // is later than the given one.
            if (((ConcreteState) elements.get(2 * mid)).getTime().compareTo(time) <= 0)
                lo = mid;
            else
                hi = mid - 1;
        }
        return 2 * lo;
    }

    /** Appends the record and its target after the given state, dropping what followed it. */
    public void addRecord(int stateIndex, ConcreteTransitionRecord r) {
        cut(stateIndex + 1);
        elements.add(r);
        elements.add(r.getTarget());
        fireIntervalAdded(this, stateIndex + 1, stateIndex + 2);
    }

    /** The record at a transition position, or the one after a state position; null past the end. */
    public ConcreteTransitionRecord getRecord(int i) {
        // Sets the low bit: position 4 becomes 5, and 5 stays 5.
        i |= 1;
        return i < elements.size() ? (ConcreteTransitionRecord) elements.get(i) : null;
    }

    /** Replaces the trace by the records' targets; record 0 (no edges) gives the initial state. */
    public void loadTrace(ArrayList records, int loop) {
        cut(0);
        for (int i = 0; i < records.size(); i++) {
            ConcreteTransitionRecord r = (ConcreteTransitionRecord) records.get(i);
            // Record 0 is never a row; only its target, the initial state, is.
            if (i > 0)
                elements.add(r);
            elements.add(r.getTarget());
        }
        // One event for the whole trace, none when it is empty.
        if (!elements.isEmpty())
            fireIntervalAdded(this, 0, elements.size() - 1);
    }

    public ConcreteState getStateFromIndex(int i) {
        // Rounds down to the even position: 2 and 3 both give the state at 2.
        return (ConcreteState) elements.get(i - i % 2);
    }

    /** Restarts the trace at the given state, or empties it on null. */
    public void setInitialState(ConcreteState state) {
        cut(0);
        if (state != null) {
            elements.add(state);
            fireIntervalAdded(this, 0, 0);
        }
    }
}
