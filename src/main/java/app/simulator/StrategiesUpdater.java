package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.util.ArrayList;

/**
 * Rebuilds the strategy combo box from the engine's list. The current choice is kept only if it
 * still exists.
 */
final class StrategiesUpdater implements Runnable {

    private ArrayList<String> strategies;
    private StrategiesQuery owner;

    StrategiesUpdater(final StrategiesQuery owner, final ArrayList<String> strategies) {
        this.owner = owner;
        this.strategies = strategies;
    }

    public final void run() {

        ConcreteSimulator.getStrategyComboBox(owner.simulator).removeAllItems();
        // found stays true if any name equals the previously selected strategy. Otherwise the
        // selection falls back to the empty string.
        boolean found = false;
        for (String s : strategies) {
            if (s.equals(ConcreteSimulator.getSelectedStrategy(owner.simulator))) {
                ConcreteSimulator.setSelectedStrategy(owner.simulator,s);
                found = true;
            }
            ConcreteSimulator.getStrategyComboBox(owner.simulator).addItem(s);
        }

        if (!found) {
            ConcreteSimulator.setSelectedStrategy(owner.simulator, "");
        }

        // Done after the loop, because removing and adding items can change the combo box's own
        // selection.
        ConcreteSimulator.getStrategyComboBox(owner.simulator).setSelectedItem(ConcreteSimulator.getSelectedStrategy(owner.simulator));
    }
}
