package app.simulator;

import com.kitfox.svg.SVGCache;
import com.kitfox.svg.app.beans.SVGIcon;

import java.awt.Dimension;
import java.net.URL;

/**
 * An SVG icon painted at a fixed size; a negative size means the drawing's own size times the
 * current scale factor.
 */
public final class SizedSvgIcon extends SVGIcon {
	public SizedSvgIcon(URL url, int w, int h) {
		setSvgURI(SVGCache.getSVGUniverse().loadSVG(url));
		setAntiAlias(true);
		setInterpolation(INTERP_BICUBIC);
		// Parts of the drawing outside its viewbox are not clipped.
		setClipToViewbox(false);
		setAutosize(AUTOSIZE_BESTFIT);
		// A 16 by 16 drawing at scale 1.5 gives 24 by 24; ceil keeps the icon from coming out
		// smaller than that.
		setPreferredSize(w < 0 ? new Dimension((int) Math.ceil(getIconWidth() * IconScaler.scale),
				(int) Math.ceil(getIconHeight() * IconScaler.scale)) : new Dimension(w, h));
	}

	public SizedSvgIcon(String resourceName, int w, int h) {
		// getSystemResource returns null when the resource is missing.
		this(ClassLoader.getSystemResource(resourceName), w, h);
	}
}
