/*
 * Spinner model that edits either the simulator's delay (mode 0) or its current time (mode 1),
 * always as BigDecimal values that are zero or greater. setValue rounds the input and writes it to
 * the simulator. getValue reads back from the simulator, so the simulator, not this model, holds
 * the value. getNextValue and getPreviousValue step by the simulator's spinner step size. When a
 * selectable transition is selected, they stop at that transition's end or start bound, and they
 * return null where the spinner must not move.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.model.system.concrete.ConcreteTransition;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.SpinnerNumberModel;

public final class TimeSpinnerModel extends SpinnerNumberModel {

    /**
     * For a mode other than 0 or 1, setValue only rounds and getValue returns zero.
     */
    private final int mode;
    private ConcreteSimulator simulator;

    public TimeSpinnerModel(ConcreteSimulator simulator, final int mode) {
        super();
        this.simulator = simulator;
        this.mode = mode;
        // Sets zero as the model's minimum; getPreviousValue also refuses to go below zero.
        setMinimum(BigDecimal.ZERO);
    }

    @Override
    public final void setValue(final Object value) {
        if (value instanceof BigDecimal) {
            BigDecimal bdValue = (BigDecimal) value;
            // Rounded to six decimals, half up. Example: 1.2345675 becomes 1.234568.
            bdValue = bdValue.setScale(6, RoundingMode.HALF_UP);
            switch (mode) {
                case 0:
                    // A new (typed) delay is kept inside the selected transition's window; the
                    // editor's echo of the current delay (0 after Reset) passes unchanged.
                    final ChoiceViewModel m = ConcreteSimulator.getChoiceViewModel(simulator);
                    this.simulator.setDelay(m.selectedIndex < 0 || bdValue.compareTo(m.delay) == 0 ? bdValue
                            : ChoiceViewModel.inWindow(m.transitions[m.selectedIndex], bdValue));
                    break;
                case 1:
                    this.simulator.goToTime(bdValue);
                    break;
            }
        } else {
            // Any value that is not a BigDecimal is rejected.
            throw new IllegalArgumentException();
        }
    }

    @Override
    public final Object getValue() {
        // With no selected transition, both modes show zero.
        if (this.simulator.getSelectedIndex() < 0) {
            return BigDecimal.ZERO;
        }
        switch (mode) {
            case 0:
                return this.simulator.getDelay();
            case 1:
                return this.simulator.getCurrentTime();
        }
        return BigDecimal.ZERO;
    }

    @Override
    public final Object getNextValue() {
        // schedTime always applies the step to the delay, even in mode 1, so the bound check uses
        // the delay the step would produce.
        BigDecimal val = ((BigDecimal) getValue()).add(ConcreteSimulator.getSpinnerStepSize(simulator));
        BigDecimal schedTime = this.simulator.getDelay().add(ConcreteSimulator.getSpinnerStepSize(simulator));

        ConcreteTransition trans;
        final ChoiceViewModel selection = ConcreteSimulator.getChoiceViewModel(this.simulator);
        final int index = selection.selectedIndex;

        // limit the step to the end bound of the selected transition
        if (index >= 0 && (trans = selection.transitions[index]).isSelectable() && trans.getEndSelect().isLowerBoundOf(schedTime)) {
            // A strict end bound gives null, so the spinner will not step. Otherwise the step is
            // shortened to land on the bound. Example: delay 2 and a non-strict end bound of 2.5
            // give a value plus 0.5.
            if (trans.getEndSelect().isStrict()) {
                val = null;
            } else {
                BigDecimal diff = trans.getEndSelect().getValue().subtract(this.simulator.getDelay());
                val = ((BigDecimal) getValue()).add(diff);
            }
        }
        return val;
    }

    @Override
    public final Object getPreviousValue() {
        BigDecimal val = ((BigDecimal) getValue()).subtract(ConcreteSimulator.getSpinnerStepSize(this.simulator));
        // A step below zero gives null, and the spinner will not move.
        if (val.compareTo(BigDecimal.ZERO) < 0) {
            val = null;
        } else {
            BigDecimal schedTime = this.simulator.getDelay().subtract(ConcreteSimulator.getSpinnerStepSize(simulator));

            ConcreteTransition trans;
            final ChoiceViewModel selection = ConcreteSimulator.getChoiceViewModel(this.simulator);
            final int index = selection.selectedIndex;

            // limit the step to the start bound of the selected transition
            if (index >= 0 && (trans = selection.transitions[index]).isSelectable() && trans.getStartSelect().isUpperBoundOf(schedTime)) {
                // This mirrors the next-value case for the start bound. Example: delay 2 and a
                // non-strict start bound of 1.5 give a value minus 0.5, and a strict bound gives
                // null.
                if (trans.getStartSelect().isStrict()) {
                    val = null;
                } else {
                    BigDecimal diff = this.simulator.getDelay().subtract(trans.getStartSelect().getValue());
                    val = ((BigDecimal) getValue()).subtract(diff);
                }
            }
        }
        return val;
    }

    /**
     * Made public so that code outside the model can make listeners read getValue again after the
     * simulator changes.
     */
    public void fireStateChanged() {
        super.fireStateChanged();
    }
}
