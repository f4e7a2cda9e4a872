/*
 * Wraps a ProcessCanvas in a titled panel and forwards the template, current location, selected
 * edge and zoom to it. Each setter changes a canvas field and then repaints. Zoom also
 * revalidates, because the canvas's preferred size is multiplied by it.
 */
package app.simulator;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Template;
import com.talvitec.model.system.Translator;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * One process of a simulator's main area: its name and the drawn template.
 */
public class ProcessPanel extends JPanel {
	public final ProcessCanvas canvas = new ProcessCanvas();

	public ProcessPanel(AbstractSimulator simulator, String name, Translator translator) {
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(name));
		canvas.name = name;
		add(canvas);
		// per panel zoom
		JPopupMenu menu = new JPopupMenu();
		// Each step multiplies or divides by 1.25, so zooming in once from 1 gives 1.25 and
		// zooming out again returns to 1.
		menu.add(AbstractSimulator.locale.getString("s_zoomIn")).addActionListener(e -> setZoom(getZoom() * 1.25));
		menu.add(AbstractSimulator.locale.getString("s_zoomOut")).addActionListener(e -> setZoom(getZoom() / 1.25));
		setComponentPopupMenu(menu);
		// A popup trigger on the canvas opens the panel's zoom menu.
		canvas.setInheritsPopupMenu(true);
	}

	public void setTemplate(Template template) {
		canvas.setTemplate(template);
	}

	/** null clears. */
	public void setCurrentLocation(Location l) {
		canvas.current = l;
		canvas.repaint();
	}

	/** null clears. */
	public void setSelectedEdge(Edge e) {
		canvas.selected = e;
		canvas.repaint();
	}

	public double getZoom() {
		return canvas.zoom;
	}

	public void setZoom(double zoom) {
		canvas.zoom = zoom;
		canvas.revalidate();
		canvas.repaint();
	}
}
