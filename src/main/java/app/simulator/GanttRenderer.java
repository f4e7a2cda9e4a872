/*
 * Swing component that paints the current chart of an observed GanttViewModel and installs itself
 * and two anonymous header components into a GanttPane. Time maps to pixels through x, which uses
 * scale pixels per time unit offset by PAD. The zoomer changes scale, and model notifications
 * trigger a repaint. ROW fixes the vertical layout that the body and the row header share, so
 * their rows line up.
 */
package app.simulator;

import com.talvitec.model.system.GanttChart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JComponent;

/**
 * Draws the shown Gantt chart: a row per process with a bar per stay in a location, the process
 * names as the row header, a time ruler as the column header, and the time marker.
 */
public class GanttRenderer extends JComponent implements Observer {

    /**
     * ROW is the pixel height of one process row, PAD is the margin before time zero, and BASE is
     * the scale at zoom 1.
     */
    static final int ROW = 22, PAD = 10, BASE = 20;
    /**
     * Bar fills are picked by the hash of the bar's name, so bars with equal names always share a
     * colour.
     */
    private static final Color[] COLORS = { new Color(170, 200, 255), new Color(255, 210, 150),
        new Color(180, 235, 180), new Color(240, 180, 220), new Color(220, 220, 150) };
    GanttViewModel model;
    /** Pixels per time unit. */
    double scale = BASE;

    public GanttRenderer(GanttViewModel model, GanttPane pane) {
        setModel(model);
        setOpaque(true);
        setBackground(Color.WHITE);
        pane.setViewportView(this);
        pane.setRowHeaderView(new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                // The header is at least 40 pixels wide, widened to the longest row name plus PAD.
                // Its height follows the chart so that rows stay aligned while scrolling.
                int w = 40;
                final GanttChart c = GanttRenderer.this.model.getChart();
                for (int r = 0; c != null && r < c.getNoOfRows(); r++)
                    w = Math.max(w, getFontMetrics(getFont()).stringWidth(c.getRowName(r)) + PAD);
                return new Dimension(w, GanttRenderer.this.getPreferredSize().height);
            }

            @Override
            protected void paintComponent(Graphics g) {
                // Names use the same baseline, ROW - 7 below the row top, as the bar labels in the
                // body.
                final GanttChart c = GanttRenderer.this.model.getChart();
                for (int r = 0; c != null && r < c.getNoOfRows(); r++)
                    g.drawString(c.getRowName(r), 4, r * ROW + ROW - 7);
            }
        });
        pane.setColumnHeaderView(new JComponent() {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(GanttRenderer.this.getPreferredSize().width, 18);
            }

            @Override
            protected void paintComponent(Graphics g) {
                // Ticks are drawn every step time units until they pass the header's width, and
                // each label sits just right of its tick.
                final double step = tick(scale);
                for (int k = 0; x(k * step) < getWidth(); k++) {
                    g.drawLine(x(k * step), 12, x(k * step), 18);
                    g.drawString(number(k * step), x(k * step) + 2, 12);
                }
            }
        });
    }

    void setModel(GanttViewModel m) {
        // Unregistering from the previous model stops it from repainting this renderer after a
        // swap.
        if (model != null)
            model.deleteObserver(this);
        model = m;
        m.addObserver(this);
    }

    public void update(Observable o, Object arg) {
        repaint();
    }

    /** A ruler step in time units at least 50 pixels wide: 1, 2 or 5 times a power of ten. */
    static double tick(double scale) {
        // The time worth 50 pixels is rounded up to a power of ten, then halved or cut to a fifth
        // while it stays at least 50 pixels wide. At scale 20: 50/20 = 2.5 gives step 10, which is
        // 200 px; that is at least 100, so the step becomes 5, or 100 px.
        double step = Math.pow(10, Math.ceil(Math.log10(50 / scale)));
        return step * scale >= 250 ? step / 5 : step * scale >= 100 ? step / 2 : step;
    }

    static String number(double t) {
        // The BigDecimal holds the double exactly, so rounding to six digits hides binary noise:
        // 0.30000000000000004 prints as 0.3. toPlainString keeps 100 from printing as 1E+2 after
        // the zeros are stripped.
        return new BigDecimal(t).round(new MathContext(6)).stripTrailingZeros().toPlainString();
    }

    int x(double t) {
        // Time 0 lands at PAD. For example, time 2.5 at scale 20 lands at 10 + 50 = 60.
        return PAD + (int) Math.round(t * scale);
    }

    /** The last time to show: the chart's end or the marker. */
    double end() {
        final GanttChart c = model.getChart();
        // The marker can run past the chart's end, so the later of the two is used. With no chart,
        // only the marker counts.
        return Math.max(model.time.doubleValue(), c == null ? 0 : c.getEndTime().doubleValue());
    }

    @Override
    public Dimension getPreferredSize() {
        final GanttChart c = model.getChart();
        // The width leaves 4 PAD after the end. The height is one ROW even when there is no chart.
        return new Dimension(x(end()) + 4 * PAD, c == null ? ROW : c.getNoOfRows() * ROW);
    }

    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        final GanttChart c = model.getChart();
        for (int r = 0; c != null && r < c.getNoOfRows(); r++)
            for (GanttChart.Bar b : c.getBars(r)) {
                final int x0 = x(b.start.doubleValue());
                // A bar with a null end extends to the chart end or the marker, whichever is
                // later. The width is at least 1 pixel, so zero-length stays remain visible.
                final int w = Math.max(x((b.end == null ? c.getEndTime().max(model.time) : b.end).doubleValue()) - x0, 1);
                // floorMod keeps the index non-negative when the hash code is negative.
                g.setColor(COLORS[Math.floorMod(b.name.hashCode(), COLORS.length)]);
                g.fillRect(x0, r * ROW + 3, w, ROW - 6);
                g.setColor(Color.DARK_GRAY);
                g.drawRect(x0, r * ROW + 3, w, ROW - 6);
                // The label is drawn through a copy clipped to the bar, so text longer than the
                // bar is cut at its edge. Disposing the copy releases it.
                final Graphics t = g.create(x0, r * ROW, w, ROW);
                t.drawString(b.name, 3, ROW - 7);
                t.dispose();
            }
        g.setColor(Color.RED);
        g.drawLine(x(model.time.doubleValue()), 0, x(model.time.doubleValue()), getHeight());
    }
}
