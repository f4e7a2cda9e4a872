/*
 * Event-thread task that sets the state fetched by InitialStateQuery as the initial state of the
 * simulator's trace model.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.model.system.concrete.ConcreteState;

final class InitialStateUpdater implements Runnable {

    private ConcreteState state;
    private InitialStateQuery owner;

    InitialStateUpdater(final InitialStateQuery owner, final ConcreteState state) {
        this.owner = owner;
        this.state = state;
    }

    public final void run() {
        ConcreteSimulator.getTraceModel(owner.simulator).setInitialState(state);
    }
}
