/*
 * Scroll pane that draws a trace as a message sequence chart, with one column of col pixels per
 * process and one band of row pixels per trace entry, both scaled by fontScale. It listens to the
 * trace model to resize and repaint. It listens to the selection model to scroll to and shade the
 * lead row. Process names form the column header, so they stay visible during vertical scrolling.
 */
package app.simulator;

import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.concrete.ConcreteTransitionRecord;
import com.talvitec.model.system.symbolic.SymbolicTransition;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Message sequence chart of a trace (symbolic or concrete): a lifeline per process, an arrow
 * per synchronisation (a dot per edge), the selected row shaded.
 */
public class MscPanel extends JScrollPane implements ListDataListener {
	private final SystemHolder system;
	private final TraceModel trace;
	private final ListSelectionModel selection;
	/**
	 * col and row are pixel sizes derived from 140 and 18 times the font scale, for example 140
	 * and 18 at scale 1.
	 */
	private final int col, row;
	private final JComponent chart = new JComponent() {
		@Override
		public Dimension getPreferredSize() {
			TalvitecSystem s = (TalvitecSystem)system.value;
			// One spare column and one spare row are added beyond the processes and trace entries.
			// With no system loaded, the width is zero.
			return new Dimension(s == null ? 0 : (s.getNoOfProcesses() + 1) * col, (trace.getSize() + 1) * row);
		}

		@Override
		protected void paintComponent(Graphics g) {
			paintChart(g);
		}
	};

	/** The process names, kept in view as the column header. */
	private final JComponent names = new JComponent() {
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(chart.getPreferredSize().width, row + 4);
		}

		@Override
		protected void paintComponent(Graphics g) {
			TalvitecSystem s = (TalvitecSystem)system.value;
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.BLACK);
			for (int i = 0; s != null && i < s.getNoOfProcesses(); i++) {
				String n = s.getProcess(i).getName();
				// Each name is centred on its process's lifeline at col * i + col / 2.
				g.drawString(n, col * i + col / 2 - g.getFontMetrics().stringWidth(n) / 2, row);
			}
		}
	};

	public MscPanel(SystemHolder system, TraceModel trace, ListSelectionModel selection, float fontScale) {
		this.system = system;
		this.trace = trace;
		this.selection = selection;
		col = (int)(140 * fontScale);
		row = (int)(18 * fontScale);
		// A popup menu set on this pane then also opens over the chart and the viewport.
		chart.setInheritsPopupMenu(true);
		getViewport().setInheritsPopupMenu(true);
		setViewportView(chart);
		setColumnHeaderView(names);
		trace.addListDataListener(this);
		selection.addListSelectionListener(e -> {
			// The scroll target starts one row above the lead row and spans three rows, so the
			// rows before and after it also show.
			chart.scrollRectToVisible(new Rectangle(0, (selection.getLeadSelectionIndex() - 1) * row, 1, 3 * row));
			chart.repaint();
		});
	}

	private int x(SystemEdgeSelect e) {
		// The lifeline position comes from the process index; index 2 at col 140 gives 280 + 70 =
		// 350.
		return col * e.getProcess().getIndex() + col / 2;
	}

	private void paintChart(Graphics g) {
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, chart.getWidth(), chart.getHeight());
		TalvitecSystem s = (TalvitecSystem)system.value;
		if (s == null)
			return;
		int n = s.getNoOfProcesses(), sel = selection.getLeadSelectionIndex();
		g.setColor(new Color(255, 240, 200));
		// With no selection the lead index is -1, and the fill height is 0, so nothing is shaded.
		g.fillRect(0, sel * row + 3, chart.getWidth(), sel < 0 ? 0 : row);
		g.setColor(Color.GRAY);
		for (int i = 0; i < n; i++)
			g.drawLine(col * i + col / 2, 0, col * i + col / 2, (trace.getSize() + 1) * row);
		for (int r = 0; r < trace.getSize(); r++) {
			Object o = trace.getElementAt(r);
			int y = (r + 1) * row - row / 2;
			// Entries that are neither kind of transition yield null and are skipped.
			SystemEdgeSelect[] es = o instanceof SymbolicTransition ? ((SymbolicTransition)o).getEdges()
				: o instanceof ConcreteTransitionRecord ? ((ConcreteTransitionRecord)o).getEdges() : null;
			if (es == null)
				continue;
			SystemEdgeSelect from = null;
			// The sender is the edge whose synchronisation label ends in "!". If several do, the
			// last one wins; if none does, the edges get dots only.
			for (SystemEdgeSelect e : es)
				if (e.getEdge().getPropertyValue("synchronisation").toString().trim().endsWith("!"))
					from = e;
			g.setColor(Color.BLUE);
			for (SystemEdgeSelect e : es) {
				g.fillOval(x(e) - 3, y - 3, 6, 6);
				if (from == null || e == from)
					continue;
				String sync = from.getEdge().getPropertyValue("synchronisation").toString().trim();
				// The arrowhead strokes point back toward the sender: d is -6 when the receiver is
				// to the sender's right.
				int d = x(e) > x(from) ? -6 : 6;
				g.drawLine(x(from), y, x(e), y);
				g.drawLine(x(e), y, x(e) + d, y - 4);
				g.drawLine(x(e), y, x(e) + d, y + 4);
				// The label is the sender's channel text without its trailing "!", drawn midway
				// along the arrow just above the line.
				g.drawString(sync.substring(0, sync.length() - 1), (x(from) + x(e)) / 2, y - 3);
			}
		}
	}

	@Override
	public void intervalAdded(ListDataEvent e) {
		contentsChanged(e);
	}

	@Override
	public void intervalRemoved(ListDataEvent e) {
		contentsChanged(e);
	}

	@Override
	public void contentsChanged(ListDataEvent e) {
		// Revalidation is needed because the chart's preferred height depends on the trace size.
		chart.revalidate();
		chart.repaint();
		names.repaint();
	}
}
