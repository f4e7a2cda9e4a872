/*
 * Query that asks the engine for the concrete initial state of the given system and process and
 * hands the result to the event thread. run posts an InitialStateUpdater with the state. error
 * posts an EvaluationErrorNotifier for a CannotEvaluateException and passes every other throwable
 * to the superclass.
 */
package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.concrete.ConcreteState;

import java.awt.EventQueue;

public final class InitialStateQuery extends AbstractVerifierPanel {

    private TalvitecSystem system;
    private String processName;
    /**
     * Package-private so that the posted updater and notifier can reach the simulator.
     */
    final ConcreteSimulator simulator;

    public InitialStateQuery(ConcreteSimulator simulator, TalvitecSystem system, String processName) {
        this.simulator = simulator;
        this.system = system;
        this.processName = processName;
    }

    public final void run(Engine engine) throws CannotEvaluateException, EngineException {
        ConcreteState state = engine.getConcreteInitialState(system, processName);
        // The trace model is changed only on the event thread, through the posted updater.
        EventQueue.invokeLater(new InitialStateUpdater(this, state));
    }

    @Override
    public final void error(Throwable e) {
        if (e instanceof CannotEvaluateException) {
            EventQueue.invokeLater(new EvaluationErrorNotifier(this, e));
        } else {
            super.error(e);
        }
    }
}
