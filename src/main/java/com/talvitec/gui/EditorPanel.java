/*
 * Shows the model's problems in a read-only table of type, path and message, and remembers whether
 * any row has the type "error". showProblems replaces every row at once, and hasErrors reports the
 * flag set by the last call that reached the event thread.
 */
package com.talvitec.gui;

import app.simulator.TabPanel;

import com.talvitec.engine.Problem;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The Editor tab: the problems of the current model (type, path, message).
 */
public class EditorPanel extends TabPanel {

	private static final ResourceBundle locale = ResourceBundle.getBundle("locale.Inspector");

	/**
	 * Edits are refused, so the table only mirrors the last list given.
	 */
	private final DefaultTableModel problems = new DefaultTableModel(new Object[] {
			locale.getString("e_type"), locale.getString("e_path"), locale.getString("e_message") }, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	private boolean errors = false;

	public EditorPanel() {
		setLayout(new BorderLayout());
		JTable table = new JTable(problems);
		table.getColumnModel().getColumn(1).setPreferredWidth(350);
		table.getColumnModel().getColumn(2).setPreferredWidth(400);
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	/** Replaces the listed problems; callers on other threads are served on the event thread. */
	public void showProblems(final ArrayList<Problem> list) {
		// Swing models must change on the event thread, so other callers re-enter through
		// invokeLater. Until that runs, the old rows stay and hasErrors still answers for the
		// previous list.
		if (!EventQueue.isDispatchThread()) {
			EventQueue.invokeLater(() -> showProblems(list));
			return;
		}
		problems.setRowCount(0);
		errors = false;
		for (Problem p : list) {
			problems.addRow(new Object[] { p.getType(), p.getPath(), p.getMessage() });
			// The flag is or-ed, so one "error" row among many keeps it true. Only the exact
			// lowercase type matches.
			errors |= "error".equals(p.getType());
		}
	}

	/** True when the listed problems hold an error. */
	boolean hasErrors() {
		return errors;
	}

	@Override
	public String getTabName() {
		return locale.getString("e_tabname");
	}

	@Override
	public String getTabTooltip() {
		return locale.getString("e_tooltip");
	}

	@Override
	public Icon getTabIcon() {
		return null;
	}
}
