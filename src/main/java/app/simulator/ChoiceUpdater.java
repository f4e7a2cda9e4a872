package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.symbolic.SymbolicState;

import java.awt.EventQueue;
import java.util.ArrayList;

/**
 * Computes the transitions leaving the simulator's current state on the engine's thread and hands
 * them to the choice list. A result for a state that is no longer current is dropped.
 */
public final class ChoiceUpdater {
	private final SymbolicSimulator simulator;

	public ChoiceUpdater(SymbolicSimulator simulator) {
		this.simulator = simulator;
	}

	public final void update() {
		// The state and system are captured on the calling thread, so apply can recognise a result
		// for an older state.
		final SymbolicState state = SymbolicSimulator.getCurrentState(simulator);
		final TalvitecSystem system = (TalvitecSystem)simulator.talvitecSystem.value;
		simulator.inspector.engine.submit(new AbstractVerifierPanel() {
			@Override
			public void run(Engine engine) throws CannotEvaluateException, EngineException {
				ArrayList choices = engine.getSymbolicTransitions(system, state);
				// The choices are handed to the event thread, where all simulator state is
				// changed.
				EventQueue.invokeLater(() -> apply(state, choices));
			}

			@Override
			public void error(Throwable e) {
				// Without this the simulator would wait for the choices forever.
				EventQueue.invokeLater(() -> apply(state, new ArrayList()));
				super.error(e);
			}
		});
	}

	private void apply(SymbolicState state, ArrayList choices) {
		// Identity comparison: if another state became current meanwhile, this result is
		// discarded.
		if (state != SymbolicSimulator.getCurrentState(simulator))
			return;
		// The choices are set before the updated flag and the refresh request, so the refresh sees
		// them.
		SymbolicSimulator.setChoices(simulator, choices);
		SymbolicSimulator.setUpdated(simulator, true);
		SymbolicSimulator.requestChoiceUpdate(simulator);
	}
}
