package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class TraceSelectionListener implements ListSelectionListener {
	private Yggdrasil yggdrasil;

	public TraceSelectionListener(Yggdrasil yggdrasil) {
		this.yggdrasil = yggdrasil;
	}

	@Override
	public final void valueChanged(ListSelectionEvent event) {
		int index;
		// An index of -1 means the selection was cleared, and nothing is shown.
		if ((index = ((JList) event.getSource()).getSelectedIndex()) != -1) {
			Yggdrasil.showTraceCoverage(yggdrasil, index);
		}
	}
}
