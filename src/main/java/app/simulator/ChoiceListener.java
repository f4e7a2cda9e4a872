package app.simulator;

import java.util.EventListener;

/**
 * Listens to a ChoiceViewModel.
 */
public interface ChoiceListener extends EventListener {

    /** The transitions, the delay or the invariant changed. */
    void choiceChanged(ChoiceViewModel m);

    /** The selected transition changed. */
    void onEdgesChanged();

    /**
     * ChoiceViewModel.clear calls this with the transitions already empty, before the usual change
     * events.
     */
    void onCleared();
}
