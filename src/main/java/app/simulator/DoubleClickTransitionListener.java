/*
 * Mouse listener that fires the simulator's currently selected transition when the user
 * double-clicks, reading the selection from the simulator's choice view model.
 */
package app.simulator;

import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.model.system.concrete.ConcreteTransition;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

public final class DoubleClickTransitionListener extends MouseInputAdapter {

    private ConcreteSimulator simulator;

    public DoubleClickTransitionListener(ConcreteSimulator simulator) {
        this.simulator = simulator;
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
        ChoiceViewModel selection = ConcreteSimulator.getChoiceViewModel(simulator);
        int index = selection.selectedIndex;

        // An index of -1 means nothing is selected, and a click count of one is a single click;
        // both cases do nothing.
        if (index >= 0 && e.getClickCount() > 1) {
            final ConcreteTransition transition = selection.transitions[index];
            // Transitions that are not selectable are ignored even on a double click.
            if (transition.isSelectable()) {
                simulator.fireTransition();
            }
        }
    }
}
