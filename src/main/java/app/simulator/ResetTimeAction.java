package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;

import javax.swing.AbstractAction;

/**
 * Sets the chosen delay back to zero and moves the Gantt view's time marker to match.
 */
public final class ResetTimeAction extends AbstractAction {

    private ConcreteSimulator simulator;

    public ResetTimeAction(ConcreteSimulator simulator) {
        super();

        this.simulator = simulator;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        ConcreteSimulator.getChoiceViewModel(simulator).setDelay(BigDecimal.ZERO);
        // This reads the current time after the reset, so the view follows the new value.
        simulator.ganttViewModel.setTime(simulator.getCurrentTime());
    }
}
