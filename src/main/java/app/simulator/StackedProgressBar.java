package app.simulator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A bar of segments drawn side by side, each in proportion to the maximum.
 */
public class StackedProgressBar extends JComponent {

	public Color[] colors = { new Color(0x3366cc), new Color(0x99cc99), new Color(0xcc9933) };

	private long[] segments = new long[0];
	/**
	 * Starting at 1 keeps the division valid; a zero or negative maximum draws only the frame.
	 */
	private long maximum = 1;

	/** Wide enough for the resource labels above the bars (ten-digit figures) at any font scale. */
	@Override
	public Dimension getPreferredSize() {
		// This is 68 digit widths wide and 12 pixels high.
		return new Dimension(getFontMetrics(getFont()).charWidth('0') * 68, 12);
	}

	public void setSegments(final long[] segments) {
		// The caller's array is kept, not copied, so setSegment writes into it.
		this.segments = segments;
		repaint();
	}

	public void setSegment(final int i, final long value) {
		// i must lie within the array last given to setSegments.
		segments[i] = value;
		repaint();
	}

	public void setMaximum(final long maximum) {
		this.maximum = maximum;
		repaint();
	}

	public void setTotal(final long total) {
		setMaximum(total);
	}

	public long getMaximum() {
		return maximum;
	}

	@Override
	protected void paintComponent(final Graphics g) {
		// One pixel less, so the frame's right and bottom lines fall inside the component.
		final int w = getWidth() - 1, h = getHeight() - 1;
		int x = 0;
		for (int i = 0; i < segments.length && maximum > 0; i++) {
			// Width 200, maximum 1000 and a segment of 250 give 50 pixels; negative values count
			// as 0 and the bar never overruns the width.
			final int sw = (int) Math.min(w - x, Math.max(0, segments[i]) * w / maximum);
			g.setColor(colors[i % colors.length]);
			g.fillRect(x, 0, sw, h);
			x += sw;
		}
		g.setColor(Color.gray);
		g.drawRect(0, 0, w, h);
	}
}
