package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Adds the traces generated from the edge covers to the trace list.
 */
public final class AddEdgeAction extends AbstractAction {
	private Yggdrasil yggdrasil;

	public AddEdgeAction(Yggdrasil yggdrasil) {
		super();
		this.yggdrasil = yggdrasil;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Nothing is added while no system is loaded.
		if (yggdrasil.system.value != null) {
			Yggdrasil.addEdges(yggdrasil);
			// Recompiling runs after the edge-cover traces are added.
			SystemObserver.recompile(yggdrasil);
		}
	}
}
