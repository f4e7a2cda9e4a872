/*
 * Scales Swing look-and-feel defaults and loads icons at sizes multiplied by one shared static
 * scale factor. applyScale stores the factor and then rewrites the default fonts, icons, integer
 * gaps, dimensions and insets. The icon loaders read that same field when they are called, so
 * icons built before applyScale runs keep the old scale. Names ending in .svg become SizedSvgIcon
 * instances, with any size in the name scaled; other names are loaded as images and repainted at
 * the scaled size. The same name resolution also backs the Swixml converter entry point.
 */
package app.simulator;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.UIResource;

import org.jdom.Attribute;
import org.swixml.Converter;
import org.swixml.Localizer;

/**
 * Helper class to scale user-interface defaults and to create / modify icons.
 */
public class IconScaler implements Converter {

	/** Current scale factor. */
	static double scale = 1;

	/**
	 * Captures the base path, width, height and the .svg suffix; for example "folder-128x16.svg"
	 * gives "folder", "128", "16" and ".svg".
	 */
	private static final Pattern sizedNamePattern = Pattern.compile("(.*)-([0-9]*)x([0-9]*)(\\.svg)$");

	/**
	 * Fonts, icons and integer values are read from the look-and-feel defaults and stored through
	 * UIManager.put. Dimensions and insets are instead changed in place on the default objects
	 * themselves.
	 */
	public static void applyScale(final float scale) {
		IconScaler.scale = scale;

		// scale all fonts, icons, and paddings defined by standard (unscaled) UI managers
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		for (Enumeration enumeration = defaults.keys(); enumeration.hasMoreElements(); ) {
			Object key = enumeration.nextElement();
			String keyString = key.toString().toLowerCase();
			// Keys are matched by substring of the lowercased name. When getFont finds no Font for
			// a key, the key is still tried as an icon key.
			Font font = keyString.contains("font") ? defaults.getFont(key) : null;
			if (font != null) {
				// scale fonts used by UI
				font = font.deriveFont(font.getSize2D() * scale);
				// Wrapping the font in FontUIResource keeps it marked as a look-and-feel resource.
				UIManager.put(key, new FontUIResource(font));
			}
			else if (keyString.contains("icon")) {
				// scale all icons used by UI
				Icon icon = defaults.getIcon(key);
				if (icon != null) {
					UIManager.put(key, scaleIcon(icon));
				}
			}
		}
		String[] intStrings = new String[] {
			"Button.textIconGap",
			"CheckBox.textIconGap",
			"RadioButton.textIconGap",
			"Slider.majorTickLength",
			"Slider.trackWidth",
			"TabbedPane.textIconGap",
			"ToggleButton.textIconGap",
			"Tree.rowHeight",
			"Tree.leftChildIndent",
			"Tree.rightChildIndent",
		};
		for (String intString : intStrings) {
			int i = defaults.getInt(intString);
			// getInt yields 0 for a missing or non-integer key, so such keys are left alone; for
			// example a row height of 16 at scale 1.5 becomes 24.
			if (i != 0) {
				UIManager.put(intString, Math.round(i * scale));
			}
		}

		String[] dimensionStrings = new String[] {
			"ColorChooser.swatchesRecentSwatchSize",
			"ColorChooser.swatchesSwatchSize",
			"OptionPane.minimumSize",
			"ProgressBar.horizontalSize",
			"ProgressBar.verticalSize",
			"ScrollBar.minimumThumbSize",
			"ScrollBar.maximumThumbSize",
			"Slider.horizontalSize",
			"Slider.verticalSize",
			"Slider.minimumHorizontalSize",
			"Slider.minimumVerticalSize",
			"Spinner.arrowButtonSize",
			"ToolBar.separatorSize",
		};
		// Several keys can refer to the same Dimension instance, so an identity set ensures each
		// object is scaled once and not compounded.
		java.util.Set distinctDimensions = java.util.Collections.newSetFromMap(new IdentityHashMap());
		for (String dimensionString : dimensionStrings) {
			Dimension dimension = defaults.getDimension(dimensionString);
			if (dimension != null) {
				if (!distinctDimensions.contains(dimension)) {
					// Dimension.setSize with doubles rounds up; for example 10x10 at scale 1.25
					// becomes 13x13.
					dimension.setSize(dimension.getWidth() * scale, dimension.getHeight() * scale);
					distinctDimensions.add(dimension);
				}
			}
		}

		// scale insets
		String[] insetsStrings = new String[] {
			"Button.margin",
			"CheckBox.margin",
			"CheckBox.totalInsets",
			"CheckBoxMenuItem.margin",
			"EditorPane.margin",
			"FormattedTextField.margin",
			"Menu.margin",
			"MenuItem.margin",
			"PasswordField.margin",
			"RadioButton.margin",
			"RadioButton.totalInsets",
			"RadioButtonMenuItem.margin",
			"Slider.focusInsets",
			"Spinner.arrowButtonInsets",
			"TabbedPane.contentBorderInsets",
			"TabbedPane.selectedTabPadInsets",
			"TabbedPane.tabAreaInsets",
			"TabbedPane.tabInsets",
			"TextArea.margin",
			"TextField.margin",
			"TextPane.margin",
			"ToggleButton.margin",
		};
		java.util.Set distinctInsets = java.util.Collections.newSetFromMap(new IdentityHashMap());
		for (String insetsString : insetsStrings) {
			Insets insets = defaults.getInsets(insetsString);
			if (insets != null) {
				if (!distinctInsets.contains(insets)) {
					// Insets are set in top, left, bottom, right order; for example 2, 14, 2, 14
					// at scale 1.5 becomes 3, 21, 3, 21.
					insets.set(Math.round(insets.top * scale), Math.round(insets.left * scale), Math.round(insets.bottom * scale), Math.round(insets.right * scale));
					distinctInsets.add(insets);
				}
			}
		}
	}

	/**
	 * A null icon yields null. A UIResource icon is wrapped so it stays a UIResource. Any other
	 * icon is painted into an image of ceil(size × scale); for example 16x16 at 1.25 gives 20x20.
	 */
	private static Icon scaleIcon(final Icon icon) {
		if (icon == null) {
			return null;
		}
		else if (icon instanceof UIResource) {
			// UI resource icons are wrapped instead of rendered into an image
			return new IconUIResource(new IconWrapper(icon));
		}
		else {
			int w = (int) Math.ceil(icon.getIconWidth() * scale);
			int h = (int) Math.ceil(icon.getIconHeight() * scale);
			BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
			Graphics2D g2 = image.createGraphics();
			// Scaling the graphics before painting maps the icon's own coordinates onto the larger
			// image.
			g2.scale(scale, scale);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			icon.paintIcon(null, g2, 0, 0);
			g2.dispose();
			return new ImageIcon(image);
		}
	}

	public static Icon loadIcon(final URL url) {
		return scaleIcon(new ImageIcon(url));
	}

	private static SVGIcon loadSvg(final URL url) {
		assert url != null;

		// The SVG universe returns a URI key for the loaded document, and the icon draws the
		// document by that key.
		URI uri = SVGCache.getSVGUniverse().loadSVG(url);
		SVGIcon icon = new SVGIcon();
		icon.setSvgURI(uri);
		return icon;
	}

	public static SVGIcon loadSvgResource(final String name) {
		// loadSvg expects a non-null URL, which getSystemResource does not return when the
		// resource is absent.
		URL url = ClassLoader.getSystemResource(name);
		return loadSvg(url);
	}

	private static Image renderIcon(final SVGIcon icon, final int w, final int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
		Graphics2D g = image.createGraphics();
		// Painting is clipped to the requested w by h area, and the preferred size tells the icon
		// to fit that same area.
		g.setClip(0, 0, w, h);
		icon.setAntiAlias(true);
		// bicubic interpolation
		icon.setInterpolation(2);
		icon.setClipToViewbox(false);
		// best-fit autosize
		icon.setAutosize(3);
		icon.setPreferredSize(new Dimension(w, h));
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return image;
	}

	/** Loads a scalable icon resource, rendered at 16x16 times the current scale factor. */
	public static ImageIcon loadScaledIcon(final String name, final int w, final int h) {
		// The size is always 16 times the scale, rounded; for example scale 1.5 gives 24x24.
		int w2 = (int)Math.round(16 * scale);
		int h2 = (int)Math.round(16 * scale);
		SVGIcon icon = loadSvgResource(name);
		return new ImageIcon(renderIcon(icon, w2, h2));
	}

	/** Loads a scalable icon from the given URL, rendered at 16x16 times the current scale factor. */
	public static ImageIcon loadScaledIcon(final URL url, final int w, final int h) {
		// Same as the name-based overload, but the SVG comes from a URL.
		int w2 = (int)Math.round(16 * scale);
		int h2 = (int)Math.round(16 * scale);
		SVGIcon icon = loadSvg(url);
		return new ImageIcon(renderIcon(icon, w2, h2));
	}

	private static Icon resolveIcon(final String name, final ClassLoader loader) {
		Icon icon = null;
		// For example "folder-128x16.svg" at scale 2 looks up "folder.svg" first, falls back to
		// the full name, and sizes the icon 256x32. An SVG name without a size is passed on with
		// -1 for both dimensions.
		if (name.endsWith(".svg")) {
			// size-dependant scalable icon?
			Matcher matcher = sizedNamePattern.matcher(name);
			if (matcher.find()) {
				// The pattern has exactly four groups.
				assert matcher.groupCount() == 4;
				String path2 = matcher.group(1);
				int w = Integer.parseInt(matcher.group(2));
				int h = Integer.parseInt(matcher.group(3));
				String ext = matcher.group(4);
				int w2 = (int)Math.round(w * scale);
				int h2 = (int)Math.round(h * scale);
				URL url = loader.getResource(path2 + ext);
				if (url == null) {
					url = loader.getResource(name);
				}
				assert url != null;
				icon = new SizedSvgIcon(url, w2, h2);
			}
			// size-independant scalable icon?
			else {
				icon = new SizedSvgIcon(name, -1, -1);
			}
		}
		else {
			URL url = loader.getResource(name);
			// Non-SVG resources go through loadIcon, so they are repainted at the current scale.
			icon = loadIcon(url);
		}
		return icon;
	}

	/**
	 * Returns an icon given it's name, e.g. "green.png" or "folder.svg".
	 * If an icon name with an explicit size is supplied, e.g. "folder-128x16.svg",
	 * then this size is scaled according to the current scale factor automatically.
	 */
	public static Icon loadIconByName(final String name) {
		// Names resolve against the system class loader.
		return resolveIcon(name, ClassLoader.getSystemClassLoader());
	}

	/** Imports an icon directly into a Swixml view. */
	public Object convert(final Class c, final Attribute attr, final Localizer localizer) {
		Icon icon = null;
		// A missing attribute yields null. Otherwise the localizer's class loader resolves the
		// name.
		if (attr != null) {
			assert localizer != null : "Localizer cannot be null";
			icon = resolveIcon(attr.getValue(), localizer.getClassLoader());
		}
		return icon;
	}

	/** @see org.swixml.Converter#convertsTo() */
	public Class convertsTo() {
		// Tells Swixml that this converter produces Icon values.
		return Icon.class;
	}
}
