package app.simulator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred height is that of its rows wrapped at the width of the parent (the
 * viewport), so that a scroll pane scrolls vertically.
 */
public class PanelFlowLayout extends FlowLayout {
	/**
	 * The alignment and both gaps are passed to FlowLayout unchanged; the wrapping below reads the
	 * gaps back through getHgap and getVgap.
	 */
	public PanelFlowLayout(int align, int hgap, int vgap) {
		super(align, hgap, vgap);
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		synchronized (target.getTreeLock()) {
			// The parent's width is the wrap limit, so this layout never asks for more width than
			// the viewport has.
			int width = target.getParent() == null ? 0 : target.getParent().getWidth();
			// The parent is not laid out yet, so this falls back to one unwrapped row.
			if (width <= 0)
				return super.preferredLayoutSize(target);
			Insets in = target.getInsets();
			// The usable row width leaves out the insets and one gap on each side.
			int max = width - in.left - in.right - 2 * getHgap();
			int x = 0, rowHeight = 0, height = 0, widest = 0;
			for (Component c : target.getComponents()) {
				if (!c.isVisible())
					continue;
				Dimension d = c.getPreferredSize();
				// A component wider than a whole row still starts its own row, so an empty row is
				// never counted.
				if (x > 0 && x + d.width > max) {
					height += rowHeight + getVgap();
					x = rowHeight = 0;
				}
				x += d.width + getHgap();
				rowHeight = Math.max(rowHeight, d.height);
				widest = Math.max(widest, x);
			}
			// Two components 100 wide, hgap 5, no insets, parent 150 wide: the second wraps and
			// the width is 105 + 5 = 110.
			return new Dimension(widest + in.left + in.right + getHgap(), height + rowHeight + in.top + in.bottom + 2 * getVgap());
		}
	}
}
