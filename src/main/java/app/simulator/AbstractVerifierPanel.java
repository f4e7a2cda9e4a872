package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.gui.Main;

import java.awt.EventQueue;

/**
 * A job for the engine's worker thread: run(engine) does the work; a failure goes to error().
 */
public abstract class AbstractVerifierPanel {

	/**
	 * This runs on the engine's worker thread, so it must not touch Swing components directly.
	 */
	public abstract void run(Engine engine) throws CannotEvaluateException, EngineException;

	/** Shows the message on the event thread. */
	public void error(Throwable e) {
		// error() may be called off the event thread, so the dialog is posted to it.
		EventQueue.invokeLater(() -> Main.infoError.show(e.getMessage()));
	}
}
