/*
 * Renders a ChoiceViewModel's transitions one per row under a tick ruler, scaling the delay axis
 * to the component width on each paint. It listens to the model and repaints on every event; it
 * also revalidates when the choices change, since its preferred height follows the transition
 * count. A mouse press maps the row back to a transition and the x position back to a delay, using
 * the scale from the last paint.
 */
package app.simulator;

import com.talvitec.model.system.SystemEdgeSelect;
import com.talvitec.model.system.concrete.ConcreteTransition;
import com.talvitec.model.system.concrete.Limit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JComponent;

/**
 * Draws each transition of a ChoiceViewModel as its name over its delay window, a bar on a delay
 * axis (a filled end is included, a hollow one strict). A click selects a transition and a delay.
 */
public class ChoiceView extends JComponent implements ChoiceListener {

    private static final int ROW = 30, HEAD = 18, BAR = 6, LEFT = 12;
    private static final Color SELECTED = new Color(200, 220, 255), WINDOW = new Color(40, 120, 40);
    private final ChoiceViewModel model;
    /**
     * Pixels per time unit, set by paintComponent and reused by pick and x, so a press before the
     * first paint uses 1.
     */
    private double scale = 1;

    public ChoiceView(ChoiceViewModel model) {
        this.model = model;
        model.addListener(this);
        setOpaque(true);
        setBackground(Color.WHITE);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                pick(e.getX(), e.getY());
            }
        });
    }

    private static String label(ConcreteTransition t) {
        String s = "";
        for (SystemEdgeSelect e : t.getEdges())
            s += (s.isEmpty() ? "" : ", ") + e.getProcessName() + ": " + e.getEdge().getName();
        return s;
    }

    /**
     * A missing limit or an unbounded (null) value counts as 0.
     */
    private static double value(Limit l) {
        return l == null || l.getValue() == null ? 0 : l.getValue().doubleValue();
    }

    private int x(double t) {
        return LEFT + (int) Math.round(t * scale);
    }

    private void pick(int x, int y) {
        // Rows start below the HEAD-pixel ruler, so y 50 gives (50 - 18) / 30 = row 1. The y <
        // HEAD test is needed because integer division rounds toward zero, so y 5 would also give
        // row 0.
        final int i = (y - HEAD) / ROW;
        if (!isEnabled() || y < HEAD || i >= model.transitions.length)
            return;
        model.select(i);
        BigDecimal d = model.delay;
        // A press left of LEFT keeps the current delay. Otherwise x maps back to a time rounded to
        // one decimal, and inWindow pulls that time into the picked transition's window.
        if (x >= LEFT)
            d = new BigDecimal((x - LEFT) / scale).setScale(1, RoundingMode.HALF_UP);
        model.setDelay(ChoiceViewModel.inWindow(model.transitions[i], d));
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(200, HEAD + ROW * model.transitions.length + 2);
    }

    @Override
    protected void paintComponent(Graphics g) {
        final ConcreteTransition[] ts = model.transitions;
        // The axis spans the largest of the invariant, the delay and every finite window end, plus
        // 20% headroom and at least 1. For example, a largest value of 10 on a width of 264 gives
        // max 12 and scale (264 - 24) / 12 = 20.
        double max = Math.max(value(model.invariant), model.delay.doubleValue());
        for (ConcreteTransition t : ts)
            max = Math.max(max, Math.max(value(t.getStartSelect()), value(t.getEndSelect())));
        max = Math.max(max * 1.2, 1);
        scale = Math.max(getWidth() - 2 * LEFT, 20) / max;
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.GRAY);
        final double step = GanttRenderer.tick(scale);
        for (int k = 0; k * step <= max; k++) {
            g.drawLine(x(k * step), HEAD - 3, x(k * step), HEAD);
            g.drawString(GanttRenderer.number(k * step), x(k * step) + 2, HEAD - 4);
        }
        if (model.selectedIndex >= 0) {
            g.setColor(SELECTED);
            g.fillRect(0, HEAD + model.selectedIndex * ROW, getWidth(), ROW);
        }
        if (model.invariant != null && model.invariant.getValue() != null) {
            g.setColor(Color.ORANGE);
            g.drawLine(x(value(model.invariant)), HEAD, x(value(model.invariant)), getHeight());
        }
        g.setColor(Color.RED);
        g.drawLine(x(model.delay.doubleValue()), HEAD, x(model.delay.doubleValue()), getHeight());
        for (int i = 0; i < ts.length; i++) {
            final int y = HEAD + i * ROW, mid = y + ROW - 7;
            final boolean on = ts[i].isSelectable() && isEnabled();
            g.setColor(on ? Color.BLACK : Color.GRAY);
            g.drawString(label(ts[i]), 4, y + 13);
            final Limit s = ts[i].getStartSelect(), e = ts[i].getEndSelect();
            // A window with no upper bound runs to the right edge and gets no end marker.
            final int x0 = x(value(s)), x1 = e.getValue() == null ? getWidth() : x(value(e));
            final Color c = on ? WINDOW : Color.LIGHT_GRAY;
            g.setColor(c);
            g.fillRect(x0, mid - BAR / 2, Math.max(x1 - x0, 1), BAR);
            end(g, x0, mid, s, c);
            if (e.getValue() != null)
                end(g, x1, mid, e, c);
        }
    }

    /**
     * A filled dot marks an included end. A strict end is hollowed by a white inner dot, and the
     * colour is then restored for the next shape.
     */
    private static void end(Graphics g, int x, int y, Limit l, Color c) {
        g.fillOval(x - 4, y - 4, 9, 9);
        if (l.isStrict()) {
            g.setColor(Color.WHITE);
            g.fillOval(x - 2, y - 2, 5, 5);
            g.setColor(c);
        }
    }

    public void choiceChanged(ChoiceViewModel m) {
        revalidate();
        repaint();
    }

    public void onEdgesChanged() {
        repaint();
    }

    public void onCleared() {
        repaint();
    }
}
