/*
 * Event-thread task that applies one successor computed by SuccessorUpdateThread. It applies the
 * successor only if no newer request has been made since it was computed. When it applies, it
 * marks the simulator as updated, passes the time, the selects and the successor to onSuccessor,
 * and schedules an update.
 */
package app.simulator;

import com.talvitec.gui.Main;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.concrete.ConcreteSuccessor;

import java.math.BigDecimal;

final class SuccessorApplier implements Runnable {

    private ConcreteSuccessor successor;
    private int index;
    private BigDecimal time;
    private SystemEdgeSelect[] selects;
    private SuccessorUpdateThread owner;

    SuccessorApplier(final SuccessorUpdateThread owner, final ConcreteSuccessor successor, final int index, final BigDecimal time, final SystemEdgeSelect[] selects) {
        this.owner = owner;
        this.successor = successor;
        this.index = index;
        this.time = time;
        this.selects = selects;
    }

    public final void run() {
        // A null successor shows the cannot-evaluate message, whatever its request index.
        if (successor == null) {
            Main.infoError.show(ConcreteSimulator.cannotEvaluateMessage());
        } else {
            // Stale results are dropped. Example: an applier built for request 3 that runs after
            // requestCount has reached 4 changes nothing.
            if (index == owner.requestCount) {
                ConcreteSimulator.setUpdated(owner.simulator, true);
                owner.simulator.onSuccessor(time, selects, successor);
                ConcreteSimulator.scheduleUpdate(owner.simulator);
            }
        }
    }
}
