/*
 * Event-thread task that InitialStateQuery posts when evaluation fails; it shows the error in the
 * owner's simulator.
 */
package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

final class EvaluationErrorNotifier implements Runnable {

    private Throwable throwable;
    private InitialStateQuery owner;

    EvaluationErrorNotifier(final InitialStateQuery owner, final Throwable throwable) {
        this.owner = owner;
        this.throwable = throwable;
    }

    public final void run() {
        // The cast holds because InitialStateQuery.error creates this task only for a
        // CannotEvaluateException.
        ConcreteSimulator.showError(owner.simulator, (CannotEvaluateException) throwable);
    }
}
