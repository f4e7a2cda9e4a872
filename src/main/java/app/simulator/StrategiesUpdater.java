/*
 * Event-thread task that refills the simulator's strategy combo box from a fetched list and keeps
 * the last chosen strategy only if the new list still contains it. Example: with last strategy "A"
 * and list [B, C], the combo holds "", B and C, and "" is selected.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.util.ArrayList;

final class StrategiesUpdater implements Runnable {

    private ArrayList<String> strategies;
    private StrategiesQuery owner;

    StrategiesUpdater(final StrategiesQuery owner, final ArrayList<String> strategies) {
        this.owner = owner;
        this.strategies = strategies;
    }

    public final void run() {

        // The action stays idle while the items are replaced; the empty entry means no strategy.
        owner.simulator.strategyChosenAction.setEnabled(false);
        ConcreteSimulator.getStrategyCombo(owner.simulator).removeAllItems();
        ConcreteSimulator.getStrategyCombo(owner.simulator).addItem("");
        boolean found = false;
        for (String s : strategies) {
            // A match keeps the remembered name and records that it is still on offer.
            if (s.equals(ConcreteSimulator.getLastStrategy(owner.simulator))) {
                ConcreteSimulator.setLastStrategy(owner.simulator,s);
                found = true;
            }
            ConcreteSimulator.getStrategyCombo(owner.simulator).addItem(s);
        }

        // Otherwise the remembered name is cleared, so the selection below falls on the blank
        // entry.
        if (!found) {
            ConcreteSimulator.setLastStrategy(owner.simulator, "");
        }

        ConcreteSimulator.getStrategyCombo(owner.simulator).setSelectedItem(ConcreteSimulator.getLastStrategy(owner.simulator));
        // Re-enabled only after setSelectedItem, so the selection made here happens while the
        // action is disabled.
        owner.simulator.strategyChosenAction.setEnabled(true);
    }
}
