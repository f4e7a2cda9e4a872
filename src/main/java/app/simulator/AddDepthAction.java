package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Adds the traces generated from the random traces of the given depth to the trace list.
 */
public final class AddDepthAction extends AbstractAction {
	private Yggdrasil yggdrasil;

	public AddDepthAction(Yggdrasil yggdrasil) {
		super();
		this.yggdrasil = yggdrasil;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Nothing is added while no system is loaded.
		if (yggdrasil.system.value != null) {
			Yggdrasil.addDepth(yggdrasil);
			// Recompiling runs after the traces are added, so the list reflects them.
			SystemObserver.recompile(yggdrasil);
		}
	}
}
