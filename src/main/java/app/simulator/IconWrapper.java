package app.simulator;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Paints a look-and-feel icon scaled by the current scale factor; such icons depend on their
 * component's state, so they are painted each time rather than rendered once.
 */
public final class IconWrapper implements Icon {
	private final Icon icon;

	public IconWrapper(Icon icon) {
		this.icon = icon;
	}

	@Override
	public final int getIconWidth() {
		// Rounded up so the reported size covers the scaled painting. Example: 13 px at scale 1.5
		// gives 19.5, reported as 20.
		return (int) Math.ceil(icon.getIconWidth() * IconScaler.scale);
	}

	@Override
	public final int getIconHeight() {
		return (int) Math.ceil(icon.getIconHeight() * IconScaler.scale);
	}

	@Override
	public final void paintIcon(Component c, Graphics g, int x, int y) {
		// A copy, so the translate and scale do not leak into the caller's Graphics. It is
		// disposed after painting.
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		g2.scale(IconScaler.scale, IconScaler.scale);
		icon.paintIcon(c, g2, 0, 0);
		g2.dispose();
	}
}
