/*
 * Event-thread task that StrategiesQuery posts on an evaluation failure; it shows the error in the
 * owner's simulator.
 */
package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

final class StrategiesErrorNotifier implements Runnable {

    private Throwable throwable;
    private StrategiesQuery owner;

    StrategiesErrorNotifier(final StrategiesQuery owner, final Throwable throwable) {
        this.owner = owner;
        this.throwable = throwable;
    }

    public final void run() {
        ConcreteSimulator.showError(owner.simulator, (CannotEvaluateException) throwable);
    }
}
