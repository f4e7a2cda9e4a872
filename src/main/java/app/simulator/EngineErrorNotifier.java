/*
 * Event-thread task that SuccessorUpdateThread posts when the engine throws an EngineException. It
 * passes null to simulate, shows the exception message in the error dialog, and then calls the
 * owner's retake to ask again for the current state's transitions.
 */
package app.simulator;

import com.talvitec.engine.EngineException;
import com.talvitec.gui.Main;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

final class EngineErrorNotifier implements Runnable {

    private EngineException exception;
    private SuccessorUpdateThread owner;

    EngineErrorNotifier(final SuccessorUpdateThread owner, final EngineException exception) {
        this.owner = owner;
        this.exception = exception;

    }
    public final void run() {
        ConcreteSimulator.simulate(owner.simulator, null);
        Main.infoError.show(exception.getMessage());
        owner.retake();
    }
}
