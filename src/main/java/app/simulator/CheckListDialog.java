/*
 * Builds one check box per name, initially set from checked, inside a scrolling OK/Cancel dialog;
 * only OK writes the box states back into the caller's array.
 */
package app.simulator;

import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A modal list of check boxes. On OK the states go back into checked.
 */
public final class CheckListDialog {
	private CheckListDialog() {
	}

	public static boolean show(Frame owner, String title, String[] names, boolean[] checked) {
		JPanel panel = new JPanel(new GridLayout(0, 1));
		// checked must hold at least names.length entries.
		JCheckBox[] boxes = new JCheckBox[names.length];
		for (int i = 0; i < names.length; i++)
			panel.add(boxes[i] = new JCheckBox(names[i], checked[i]));
		// Cancel or closing the dialog leaves checked untouched and returns false.
		if (JOptionPane.showConfirmDialog(owner, new JScrollPane(panel), title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return false;
		for (int i = 0; i < names.length; i++)
			checked[i] = boxes[i].isSelected();
		return true;
	}
}
