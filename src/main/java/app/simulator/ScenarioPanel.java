package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.model.system.Translator;

/**
 * The view of a scenario (LSC) process, drawn as a process template.
 */
public class ScenarioPanel extends ProcessPanel {
	public ScenarioPanel(SymbolicSimulator simulator, String name, Translator translator) {
		// Nothing is added to ProcessPanel, so scenarios get the same zoom menu.
		super(simulator, name, translator);
	}
}
