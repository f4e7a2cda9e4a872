package app.simulator;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Draws one process template: locations as circles at their x/y with name and invariant, edges
 * as arcs with their labels one to a line. The current location and the selected edge are red;
 * visited ones, while the coverage registry is enabled, blue.
 */
public class ProcessCanvas extends JComponent {
	/**
	 * Circles have radius R; an edge's middle sits BEND pixels off the straight line; PAD is the
	 * margin around the drawing.
	 */
	static final int R = 10, BEND = 16, PAD = 10;
	/**
	 * Property names, in the order their lines are drawn.
	 */
	static final String[] KINDS = { "guard", "synchronisation", "assignment" };

	Template template;
	String name;
	Location current;
	Edge selected;
	double zoom = 1;
	CoverageRegistry registry;
	/**
	 * This panel's position in the registry's process array.
	 */
	int index;
	/** What was drawn last, in template coordinates; the preferred size follows it. */
	private Rectangle bounds = new Rectangle();

	/** The non-empty labels of an edge: guard, synchronisation, assignment. */
	static ArrayList<String> lines(Edge e) {
		ArrayList<String> l = new ArrayList<>();
		for (String k : KINDS) {
			Object v = e.getPropertyValue(k);
			if (v != null && !v.toString().isEmpty())
				l.add(v.toString());
		}
		return l;
	}

	public static String labels(Edge e) {
		return String.join(", ", lines(e));
	}

	void setTemplate(Template t) {
		template = t;
		// The first circle replaces the empty rectangle, so the origin is not pulled into the
		// bounds.
		bounds = new Rectangle();
		for (Location l : t.getLocations())
			bounds = bounds.isEmpty() ? circle(l) : bounds.union(circle(l));
		// The preferred size depends on the bounds, so the layout has to be redone.
		revalidate();
		repaint();
	}

	private static Rectangle circle(Location l) {
		return new Rectangle(l.getX() - R, l.getY() - R, 2 * R, 2 * R);
	}

	@Override
	public Dimension getPreferredSize() {
		// Bounds 200 by 100 at zoom 1.5 give (200 + 20) * 1.5 by (100 + 20) * 1.5, i.e. 330 by
		// 180.
		return new Dimension((int)((bounds.width + 2 * PAD) * zoom), (int)((bounds.height + 2 * PAD) * zoom));
	}

	private boolean visited(Object o) {
		// The index check covers a registry that holds fewer processes than are shown.
		return registry != null && registry.enabled && index < registry.processes.length
			&& registry.processes[index].containsKey(o);
	}

	private Color colour(Object o, Object active) {
		// The active item stays red even when it has also been visited.
		return o == active ? Color.RED : visited(o) ? Color.BLUE : Color.BLACK;
	}

	/** Draws the lines in a box beside (x, y) on the side of the unit vector (nx, ny). */
	private Rectangle text(Graphics2D g, ArrayList<String> lines, double x, double y, double nx, double ny) {
		FontMetrics fm = g.getFontMetrics();
		int w = 0, h = fm.getHeight();
		for (String s : lines)
			w = Math.max(w, fm.stringWidth(s));
		// Going upward (0, -1), the box is centred on x and ends 3 pixels above y; going right (1,
		// 0), it starts 3 pixels right of x.
		int x0 = (int)(x + 3 * nx - w * (1 - nx) / 2), y0 = (int)(y + 3 * ny - h * lines.size() * (1 - ny) / 2);
		for (int i = 0; i < lines.size(); i++)
			g.drawString(lines.get(i), x0 + (w - fm.stringWidth(lines.get(i))) / 2, y0 + i * h + fm.getAscent());
		return new Rectangle(x0, y0, w, h * lines.size());
	}

	@Override
	protected void paintComponent(Graphics g0) {
		// Drawing on a copy keeps the scale and translation away from the caller's Graphics; the
		// copy is disposed at the end.
		Graphics2D g = (Graphics2D)g0.create();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (template == null)
			return;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.scale(zoom, zoom);
		// This puts the top-left of the last drawn extent at PAD from the corner.
		g.translate(PAD - bounds.x, PAD - bounds.y);
		// Negative size counts as no rectangle, so the first add replaces it instead of including
		// the origin.
		Rectangle used = new Rectangle(0, 0, -1, -1);
		for (Edge e : template.getEdges()) {
			Location s = e.getSource(), t = e.getTarget();
			g.setColor(colour(e, selected));
			// the edge's middle (ax, ay) and its outer side there, the end (ex, ey) and the last control point
			double ax = s.getX(), ay = s.getY() - 3.2 * R, nx = 0, ny = -1, ex, ey, cx, cy;
			if (s == t) {
				ex = s.getX() + R / 2.0;
				// The points at ±R/2 and -0.87R lie on the circle, about 60 degrees to each side
				// of the top.
				ey = s.getY() - 0.87 * R;
				cx = s.getX() + 2 * R;
				cy = s.getY() - 4 * R;
				g.draw(new CubicCurve2D.Double(s.getX() - R / 2.0, ey, s.getX() - 2 * R, cy, cx, cy, ex, ey));
			} else {
				// bent to its right side, so that edges both ways stay apart
				double mx = (s.getX() + t.getX()) / 2.0, my = (s.getY() + t.getY()) / 2.0;
				double d = Math.hypot(t.getX() - s.getX(), t.getY() - s.getY());
				// The unit normal points to the right of the direction from source to target; with
				// s = (0, 0) and t = (100, 0) it is (0, 1).
				nx = (s.getY() - t.getY()) / d;
				ny = (t.getX() - s.getX()) / d;
				ax = mx + nx * BEND;
				ay = my + ny * BEND;
				// Reflecting the midpoint through the chosen middle makes the quadratic pass
				// through (ax, ay) at its halfway point.
				cx = 2 * ax - mx;
				cy = 2 * ay - my;
				double h = Math.hypot(t.getX() - cx, t.getY() - cy);
				// The end is pulled back R along the last tangent, so the arrow's tip touches the
				// target's circle.
				ex = t.getX() - (t.getX() - cx) * R / h;
				ey = t.getY() - (t.getY() - cy) * R / h;
				g.draw(new QuadCurve2D.Double(s.getX(), s.getY(), cx, cy, ex, ey));
			}
			// The head is 8 pixels long along the final tangent and 8 pixels wide.
			double h = Math.hypot(ex - cx, ey - cy), ux = (ex - cx) / h * 8, uy = (ey - cy) / h * 8;
			Path2D.Double head = new Path2D.Double();
			head.moveTo(ex, ey);
			head.lineTo(ex - ux - uy / 2, ey - uy + ux / 2);
			head.lineTo(ex - ux + uy / 2, ey - uy - ux / 2);
			g.fill(head);
			used.add(text(g, lines(e), ax, ay, nx, ny));
		}
		// Locations are drawn after the edges, so the circles cover the edges' ends.
		for (Location l : template.getLocations()) {
			g.setColor(l == current ? Color.PINK : Color.WHITE);
			g.fillOval(l.getX() - R, l.getY() - R, 2 * R, 2 * R);
			g.setColor(colour(l, current));
			g.drawOval(l.getX() - R, l.getY() - R, 2 * R, 2 * R);
			ArrayList<String> lines = new ArrayList<>(List.of(l.getName()));
			Object inv = l.getPropertyValue("invariant");
			if (inv != null && !inv.toString().isEmpty())
				lines.add(inv.toString());
			// name and invariant below or at a corner, on the side farthest from the edges
			double[] side = null;
			// Candidate sides: below first, then the lower corners, the upper corners and finally
			// above.
			for (double[] v : new double[][] { { 0, 1 }, { -1, 1 }, { 1, 1 }, { -1, -1 }, { 1, -1 }, { 0, -1 } }) {
				// With no edges, worst stays -1 and the first candidate, below, is chosen.
				double worst = -1, n = Math.hypot(v[0], v[1]);
				for (Edge e : template.getEdges()) {
					Location o = e.getSource() == l ? e.getTarget() : e.getTarget() == l ? e.getSource() : null;
					double dx = o == null ? 0 : o.getX() - l.getX(), dy = o == null ? 0 : o.getY() - l.getY(), d = Math.hypot(dx, dy);
					if (o != null)
						worst = Math.max(worst, d == 0 ? -v[1] / n : (dx * v[0] + dy * v[1]) / d / n);
				}
				// A later side must be better by more than 0.01, so on near ties the earlier one
				// wins.
				if (side == null || worst < side[2] - 0.01)
					side = new double[] { v[0], v[1], worst, n };
			}
			used.add(circle(l));
			// The text is anchored on the circle in the chosen direction.
			used.add(text(g, lines, l.getX() + side[0] / side[3] * R, l.getY() + side[1] / side[3] * R, side[0], side[1]));
		}
		g.dispose();
		// When the drawn extent changes, the preferred size follows and one more paint runs; once
		// the extent stays the same, this stops.
		if (!used.equals(bounds)) {
			bounds = used;
			revalidate();
			repaint();
		}
	}
}
