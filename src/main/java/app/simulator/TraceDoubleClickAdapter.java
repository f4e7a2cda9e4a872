package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;

/**
 * Double clicking one of the traces in the list passes its index to the owner.
 */
public final class TraceDoubleClickAdapter extends MouseAdapter {
	private Yggdrasil yggdrasil;

	public TraceDoubleClickAdapter(Yggdrasil yggdrasil) {
		super();
		this.yggdrasil = yggdrasil;
	}

	@Override
	public final void mouseClicked(MouseEvent event) {
		final int index = ((JList) event.getComponent()).getSelectedIndex();
		final int clickCount = event.getClickCount(); 
		// A click with no selected trace does nothing.
		if (index == -1) { 
			return;
		}
		// Only a click count of exactly two simulates the trace. Single and triple clicks are
		// ignored.
		if (clickCount == 2) {
			Yggdrasil.showTrace(yggdrasil, index);
		}
	}
}
