package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * The action of the strategy combo box; idle while disabled (StrategiesUpdater refills the box).
 */
public class StrategyChosenAction extends AbstractAction {

    private final ConcreteSimulator simulator;

    public StrategyChosenAction(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    public void actionPerformed(ActionEvent e) {
        // Only while enabled do box changes reach the simulator; events fired with the action
        // disabled are dropped.
        if (isEnabled())
            simulator.onStrategyChanged();
    }
}
