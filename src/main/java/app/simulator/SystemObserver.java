package app.simulator;

import com.talvitec.engine.EngineException;
import com.talvitec.engine.Problem;
import com.talvitec.gui.yggdrasil.Yggdrasil;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Resets the test generator when a new model is loaded. A system compiled again from the same
 * document (a reload after generation, a verifier check) keeps the traces and their coverage.
 */
public final class SystemObserver implements Observer {
	private Yggdrasil yggdrasil;
	private Object document;

	public SystemObserver(Yggdrasil yggdrasil) {
		this.yggdrasil = yggdrasil;
		// The document present at construction counts as already seen, so its first notification
		// does not reset.
		this.document = documentOf(yggdrasil.system.value);
	}

	private static Object documentOf(Object system) {
		return system == null ? null : ((TalvitecSystem) system).getDocument();
	}

	@Override
	public final void update(Observable o, Object arg) {
		final Object d = documentOf(((SystemHolder) o).value);
		// Compared by identity, not equals: a recompile of the same document object keeps the
		// traces, and a null document always resets.
		if (d != null && d == document) {
			return;
		}
		document = d;
		// The reset always runs on the event thread, at once when already there, otherwise queued.
		if (EventQueue.isDispatchThread()) {
			Yggdrasil.resetAll(yggdrasil);
		} else {
			EventQueue.invokeLater(() -> Yggdrasil.resetAll(yggdrasil));
		}
	}

	/** Compiles the restored document again, so the engine's current system is not the generator's patched one */
	static void recompile(Yggdrasil yggdrasil) {
		try {
			Yggdrasil.getInspector(yggdrasil).engine.getSystem(((TalvitecSystem) yggdrasil.system.value).getDocument(), new ArrayList<Problem>());
		} catch (EngineException e) {
			e.printStackTrace();
		}
	}
}
