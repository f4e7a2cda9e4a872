package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A double click on the choice list takes the selected transition, as the step action does,
 * unless auto-play runs.
 */
public final class ChoiceMouseListener extends MouseAdapter {
	private final SymbolicSimulator simulator;

	public ChoiceMouseListener(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	@Override
	public final void mouseClicked(MouseEvent e) {
		// This acts only on a double click, and only while no caller is set.
		if (e.getClickCount() == 2 && SymbolicSimulator.getCaller(simulator) == null)
			simulator.stepAction.actionPerformed(null);
	}
}
