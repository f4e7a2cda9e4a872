/*
 * Event-thread task that SuccessorUpdateThread posts when a successor cannot be evaluated. In this
 * order, it marks the simulator as updated, shows the error, passes null to simulate, and calls
 * retake on the owning thread.
 */
package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

final class EvaluationFailureHandler implements Runnable {

    private CannotEvaluateException exception;
    private SuccessorUpdateThread owner;

    EvaluationFailureHandler(final SuccessorUpdateThread owner, final CannotEvaluateException exception) {
        this.owner = owner;
        this.exception = exception;

    }

    public final void run() {
        ConcreteSimulator.setUpdated(owner.simulator, true);
        ConcreteSimulator.showError(owner.simulator, exception);
        ConcreteSimulator.simulate(owner.simulator, null);
        owner.retake();
    }
}
