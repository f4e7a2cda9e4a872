/*
 * Engine job for the symbolic simulator. It asks the engine for the symbolic initial state of the
 * system and wraps it in a one-entry trace. It then hands that trace to the simulator on the Swing
 * event thread. Evaluation failures go to an info dialog instead of the inherited error handling.
 */
package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.gui.Main;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.awt.EventQueue;
import java.util.ArrayList;

/**
 * Engine job that computes the symbolic initial state and starts the simulator's trace with it.
 */
public final class InitialStateJob extends AbstractVerifierPanel {
	private final SymbolicSimulator simulator;
	private final TalvitecSystem system;

	public InitialStateJob(SymbolicSimulator simulator, TalvitecSystem system) {
		this.simulator = simulator;
		this.system = system;
	}

	@Override
	public final void run(Engine engine) throws CannotEvaluateException, EngineException {
		final ArrayList trace = new ArrayList();
		// The single entry is a SymbolicTransition built with null in its first two arguments
		// around the initial state.
		trace.add(new SymbolicTransition(null, null, engine.getSymbolicInitialState(system)));
		// The job runs outside the event thread, so the simulator's trace is set through
		// invokeLater, selecting index 0.
		EventQueue.invokeLater(() -> simulator.setTrace(trace, 0));
	}

	@Override
	public final void error(Throwable e) {
		// A CannotEvaluateException is shown as a message on the event thread. Any other error
		// goes to the superclass's handling.
		if (e instanceof CannotEvaluateException)
			EventQueue.invokeLater(() -> Main.infoError.show(e.getMessage()));
		else
			super.error(e);
	}
}
