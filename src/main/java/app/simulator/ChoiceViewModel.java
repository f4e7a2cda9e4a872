/*
 * Holds the concrete simulator's choice state and notifies the registered ChoiceListeners on each
 * change. Changes to the transition list or the selection fire onEdgesChanged before
 * choiceChanged, while delay and invariant changes fire only choiceChanged. inWindow clamps a
 * delay to a transition's start and end limits.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.concrete.ConcreteTransition;
import com.talvitec.model.system.concrete.Limit;

import java.math.BigDecimal;
import java.util.Arrays;

import javax.swing.event.EventListenerList;

/**
 * The enabled transitions of the current concrete state, the selected one, the chosen delay and
 * the invariant's delay bound.
 */
public class ChoiceViewModel {

    public final EventListenerList listeners = new EventListenerList();
    /**
     * -1 means no transition is selected; any other value indexes transitions.
     */
    public int selectedIndex = -1;
    public ConcreteTransition[] transitions = new ConcreteTransition[0];
    public BigDecimal delay = BigDecimal.ZERO;
    public Limit invariant;

    public void addListener(ChoiceListener l) {
        listeners.add(ChoiceListener.class, l);
    }

    /**
     * Listeners get onCleared first, then the usual edge and choice events, all after the list has
     * been emptied.
     */
    public void clear() {
        transitions = new ConcreteTransition[0];
        selectedIndex = -1;
        for (ChoiceListener l : listeners.getListeners(ChoiceListener.class))
            l.onCleared();
        fire(true);
    }

    public void setTransitions(ConcreteTransition[] transitions) {
        this.transitions = transitions;
        selectedIndex = -1;
        fire(true);
    }

    /** Selects the transition taking these edges, or none. */
    public void setSelectedEdges(SystemEdgeSelect[] edges) {
        // The search runs from the end, so with duplicate edge arrays the last match wins; no
        // match leaves i at -1, which clears the selection.
        int i = transitions.length - 1;
        while (i >= 0 && !Arrays.equals(transitions[i].getEdges(), edges))
            i--;
        select(i);
    }

    public void select(int i) {
        selectedIndex = i;
        fire(true);
    }

    public void setDelay(BigDecimal delay) {
        this.delay = delay;
        fire(false);
    }

    public void setInvariant(Limit invariant) {
        this.invariant = invariant;
        fire(false);
    }

    private void fire(boolean edges) {
        for (ChoiceListener l : listeners.getListeners(ChoiceListener.class)) {
            if (edges)
                l.onEdgesChanged();
            l.choiceChanged(this);
        }
    }

    /** The delay nearest to d inside the transition's window; a strict end keeps EPSILON away. */
    public static BigDecimal inWindow(ConcreteTransition t, BigDecimal d) {
        Limit s = t.getStartSelect(), e = t.getEndSelect();
        // A strict start rejects a d equal to it, an inclusive one only a d below it. For example,
        // a strict start 2 with d 2 gives 2 + EPSILON.
        if (s.getValue() != null && d.compareTo(s.getValue()) <= (s.isStrict() ? 0 : -1))
            d = s.isStrict() ? s.getValue().add(ConcreteSimulator.EPSILON) : s.getValue();
        if (e.getValue() != null && d.compareTo(e.getValue()) >= (e.isStrict() ? 0 : 1))
            d = e.isStrict() ? e.getValue().subtract(ConcreteSimulator.EPSILON) : e.getValue();
        return d;
    }
}
