/*
 * Opens a non-modal dialog plotting the expression values carried by the selected query's result,
 * or reports that it has none. actionPerformed takes the selected row of the verifier's query list
 * and the query at that index in the second query list. It then passes that query's result to
 * Plot. Plot reads every series once in its constructor to find the time and value ranges, then
 * scales each point into the framed area whenever it paints.
 */
package app.simulator;

import com.talvitec.engine.QueryResult;
import com.talvitec.gui.Main;
import com.talvitec.gui.verifier.Verifier;
import com.talvitec.model.core2.Query;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Shows the values of a simulate query's expressions over time, or says that the selected query's
 * result has none.
 */
public class PlotsAction extends AbstractAction {

	private final Verifier verifier;

	public PlotsAction(final Verifier verifier) {
		super();

		this.verifier = verifier;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		// An index of -1 means no row is selected; q and r then stay null, and the check below
		// reports that there are no plots.
		final int i = Verifier.getQueryJList(verifier).getSelectedIndex();
		final Query q = i < 0 ? null : Verifier.getQueryList2(verifier).get(i);
		final QueryResult r = q == null ? null : q.getResult();
		final ResourceBundle locale = Verifier.getResourceBundle();
		// A result without plot names is treated like having no result at all, with the same
		// message.
		if (r == null || r.getPlotNames() == null) {
			Main.infoError.show(locale.getString("v_noPlots"));
			return;
		}
		// The dialog is owned by the inspector and is not modal, so the verifier stays usable
		// while the plot is open.
		final JDialog d = new JDialog(Verifier.getInspector(verifier), locale.getString("v_plots") + ": " + q.getShortFormula(), false);
		d.add(new Plot(r));
		d.pack();
		d.setLocationRelativeTo(Verifier.getInspector(verifier));
		d.setVisible(true);
	}

	/** Each expression's points {time, value} as a polyline, with a legend below. */
	private static final class Plot extends JComponent {

		private static final Color[] COLORS = { Color.blue, Color.red, new Color(0, 130, 0), Color.magenta, Color.orange, Color.darkGray };
		private static final DecimalFormat FORMAT = new DecimalFormat("0.##");
		private final String[] names;
		private final double[][][] data;
		/**
		 * The bounds start at opposite extremes so the first point sets each of them; with no
		 * points they stay inverted and the checks below replace them.
		 */
		private double t0 = Double.MAX_VALUE, t1 = -Double.MAX_VALUE, v0 = Double.MAX_VALUE, v1 = -Double.MAX_VALUE;

		Plot(final QueryResult r) {
			names = r.getPlotNames();
			data = new double[names.length][][];
			for (int i = 0; i < names.length; i++) {
				data[i] = r.getPlotData(i);
				for (double[] p : data[i]) {
					t0 = Math.min(t0, p[0]);
					t1 = Math.max(t1, p[0]);
					v0 = Math.min(v0, p[1]);
					v1 = Math.max(v1, p[1]);
				}
			}
			// An empty or flat range still gets a unit span.
			if (t1 <= t0) {
				// Example: with no points t0 is still MAX_VALUE, so it becomes 0 and t1 becomes 1.
				t0 = Math.min(t0, 0);
				t1 = t0 + 1;
			}
			if (v1 <= v0) {
				v0 = Math.min(v0, 0);
				v1 = v0 + 1;
			}
			// The height adds 15 pixels for each legend line, matching the 15-pixel legend rows
			// painted below the frame.
			setPreferredSize(new Dimension(480, 300 + 15 * names.length));
		}

		@Override
		protected void paintComponent(final Graphics g) {
			// w and h are the inner frame size: 50 pixels on the left for value labels, 30 below
			// for time labels and 15 for each legend line.
			final int left = 50, top = 10, w = getWidth() - left - 15, h = getHeight() - top - 30 - 15 * names.length;
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.black);
			g.drawRect(left, top, w, h);
			final String end = FORMAT.format(t1);
			g.drawString(FORMAT.format(t0), left, top + h + 15);
			g.drawString(end, left + w - g.getFontMetrics().stringWidth(end), top + h + 15);
			g.drawString(FORMAT.format(v1), 2, top + 10);
			g.drawString(FORMAT.format(v0), 2, top + h);
			for (int k = 0; k < names.length; k++) {
				final int n = data[k].length;
				final int[] xs = new int[n], ys = new int[n];
				for (int j = 0; j < n; j++) {
					// Times map linearly from t0 at the left edge to t1 at the right, and values
					// from v0 at the bottom to v1 at the top, since y grows downward. Example: w =
					// 415, t0 = 0, t1 = 10, time 4 gives x = 50 + 166.
					xs[j] = left + (int) Math.round((data[k][j][0] - t0) / (t1 - t0) * w);
					ys[j] = top + h - (int) Math.round((data[k][j][1] - v0) / (v1 - v0) * h);
				}
				// Colours repeat after six series.
				g.setColor(COLORS[k % COLORS.length]);
				g.drawPolyline(xs, ys, n);
				g.drawString(names[k], left, top + h + 30 + 15 * k);
			}
		}
	}
}
