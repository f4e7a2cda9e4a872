package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Adds the traces generated from the queries of the verifier to the trace list.
 */
public final class AddQueryAction extends AbstractAction {
	private Yggdrasil yggdrasil;

	public AddQueryAction(Yggdrasil yggdrasil) {
		super();
		this.yggdrasil = yggdrasil;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Nothing is added while no system is loaded.
		if (yggdrasil.system.value != null) {
			Yggdrasil.addQueries(yggdrasil);
			// Recompiling runs after the query traces are added.
			SystemObserver.recompile(yggdrasil);
		}
	}
}
