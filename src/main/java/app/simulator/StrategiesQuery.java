/*
 * Query that fetches the engine's list of strategy names and hands it to the event thread. run
 * posts a StrategiesUpdater with the list. error posts a StrategiesErrorNotifier for a
 * CannotEvaluateException and passes every other throwable to the superclass.
 */
package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.EventQueue;
import java.util.ArrayList;

public final class StrategiesQuery extends AbstractVerifierPanel {

    /**
     * Package-private so that the posted updater and notifier can reach the simulator.
     */
    final ConcreteSimulator simulator;

    public StrategiesQuery(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    public final void run(Engine engine) throws CannotEvaluateException, EngineException {
        ArrayList<String> strategies = engine.getStrategies();
        EventQueue.invokeLater(new StrategiesUpdater(this, strategies));
    }

    @Override
    public final void error(Throwable e) {
        if (e instanceof CannotEvaluateException) {
            EventQueue.invokeLater(new StrategiesErrorNotifier(this, e));
        } else {
            super.error(e);
        }
    }
}
