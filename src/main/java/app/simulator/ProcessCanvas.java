package app.simulator;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * Draws one process template: locations as circles at their x/y with names, edges as lines with
 * labels. The current location and the selected edge are red; visited ones, while the coverage
 * registry is enabled, blue.
 */
public class ProcessCanvas extends JComponent {
	static final int R = 10, MARGIN = 40;

	Template template;
	String name;
	Location current;
	Edge selected;
	double zoom = 1;
	CoverageRegistry registry;
	int index;
	private int minX, minY, maxX, maxY;

	/** The non-empty labels of an edge: guard, synchronisation, assignment. */
	public static String labels(Edge e) {
		StringBuilder b = new StringBuilder();
		for (String k : new String[] { "guard", "synchronisation", "assignment" }) {
			Object v = e.getPropertyValue(k);
			if (v != null && !v.toString().isEmpty())
				b.append(b.length() > 0 ? ", " : "").append(v);
		}
		return b.toString();
	}

	void setTemplate(Template t) {
		template = t;
		minX = minY = Integer.MAX_VALUE;
		maxX = maxY = Integer.MIN_VALUE;
		for (Location l : t.getLocations()) {
			minX = Math.min(minX, l.getX());
			minY = Math.min(minY, l.getY());
			maxX = Math.max(maxX, l.getX());
			maxY = Math.max(maxY, l.getY());
		}
		if (minX > maxX)
			minX = minY = maxX = maxY = 0;
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension((int)((maxX - minX + 3 * MARGIN) * zoom), (int)((maxY - minY + 2 * MARGIN) * zoom));
	}

	private boolean visited(Object o) {
		return registry != null && registry.enabled && index < registry.processes.length
			&& registry.processes[index].containsKey(o);
	}

	private Color colour(Object o, Object active) {
		return o == active ? Color.RED : visited(o) ? Color.BLUE : Color.BLACK;
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D)g0.create();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (template == null)
			return;
		g.scale(zoom, zoom);
		g.translate(MARGIN - minX, MARGIN - minY);
		for (Edge e : template.getEdges()) {
			Location s = e.getSource(), t = e.getTarget();
			g.setColor(colour(e, selected));
			int x, y;
			if (s == t) {
				g.drawOval(s.getX() - R, s.getY() - 3 * R, 2 * R, 2 * R);
				x = s.getX() - R;
				y = s.getY() - 3 * R - 2;
			} else {
				// shifted to its right side, so that edges both ways stay apart; a dot as head
				double dx = t.getX() - s.getX(), dy = t.getY() - s.getY(), d = Math.hypot(dx, dy);
				int nx = (int)(-dy * 4 / d), ny = (int)(dx * 4 / d);
				int ex = (int)(t.getX() - dx * R / d) + nx, ey = (int)(t.getY() - dy * R / d) + ny;
				g.drawLine(s.getX() + nx, s.getY() + ny, ex, ey);
				g.fillOval(ex - 3, ey - 3, 6, 6);
				x = (s.getX() + t.getX()) / 2 + 3 * nx;
				y = (s.getY() + t.getY()) / 2 + 3 * ny + (ny > 0 ? 8 : 0);
			}
			g.drawString(labels(e), x, y);
		}
		for (Location l : template.getLocations()) {
			g.setColor(l == current ? Color.PINK : Color.WHITE);
			g.fillOval(l.getX() - R, l.getY() - R, 2 * R, 2 * R);
			g.setColor(colour(l, current));
			g.drawOval(l.getX() - R, l.getY() - R, 2 * R, 2 * R);
			g.drawString(l.getName(), l.getX() - R, l.getY() + 2 * R + 4);
		}
		g.dispose();
	}
}
