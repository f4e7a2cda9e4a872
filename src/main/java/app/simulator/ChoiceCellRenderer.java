package app.simulator;

import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * A choice of the symbolic simulator by its edges; a disabled choice (no target) is grey.
 */
public class ChoiceCellRenderer extends DefaultListCellRenderer {
	public ChoiceCellRenderer(SymbolicSimulator simulator) {
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object v, int i, boolean selected, boolean focus) {
		SymbolicTransition t = (SymbolicTransition)v;
		String s = TraceCellRenderer.edges(t.getEdges());
		// An empty label would collapse the row height, so a single space keeps the row as tall as
		// the others.
		super.getListCellRendererComponent(list, s.isEmpty() ? " " : s, i, selected, focus);
		// A choice with no target is still listed, only greyed out.
		if (t.getTarget() == null)
			setForeground(Color.GRAY);
		return this;
	}
}
