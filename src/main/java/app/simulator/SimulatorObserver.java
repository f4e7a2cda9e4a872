/*
 * Observer that asks the simulator given at construction to refresh on every notification,
 * whatever the observable or argument.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.util.Observable;
import java.util.Observer;

public final class SimulatorObserver implements Observer {

    private ConcreteSimulator simulator;

    public SimulatorObserver(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    public final void update(Observable o, Object arg) {
        this.simulator.refresh();
    }
}
