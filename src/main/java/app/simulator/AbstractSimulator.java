package app.simulator;

import com.talvitec.engine.CannotEvaluateException;
import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The base of both simulators: the system holder, the shared view parts the XML fills in, and the
 * zoom and visibility of the process panels.
 */
public abstract class AbstractSimulator extends TabPanel {

	/**
	 * Messages come from the bundle "locale/Simulator". It is loaded once per class, and loading
	 * fails at class init if the bundle is absent.
	 */
	protected static final ResourceBundle locale = ResourceBundle.getBundle("locale/Simulator");
	protected static final int GRIDMIN = 10;
	protected static final Color PROCESS_FILL_COL = new Color(255, 255, 245);
	protected static final String CANNOT_EVALUATE_MESSAGE = "The engine cannot evaluate this step.";

	protected final SystemInspector inspector;
	protected final SystemHolder talvitecSystem;

	// filled by the XML view
	protected JList traceList;
	protected JSlider slider;
	protected JPanel mainArea;
	protected VariableTree variableTree;

	protected MscPanel msc;
	protected ProcessPanel[] processDisplayPanel = new ProcessPanel[0];
	/** True until the process panels are built for the current system. */
	protected boolean systemHasChanged = true;
	private boolean initialView = true;

	protected AbstractSimulator(SystemInspector inspector, SystemHolder holder) {
		this.inspector = inspector;
		this.talvitecSystem = holder;
		// a new system drops the old one's panels and trace
		holder.addObserver((o, arg) -> reset());
	}

	/** Drops the process panels; subclasses rebuild them (when systemHasChanged) on activate. */
	public void reset() {
		// The old system's panels are removed and the area is laid out and painted again at once,
		// so no stale panel stays visible.
		mainArea.removeAll();
		mainArea.revalidate();
		mainArea.repaint();
		// With an empty array, the zoom and visibility loops below do nothing until the panels are
		// rebuilt.
		processDisplayPanel = new ProcessPanel[0];
		systemHasChanged = true;
	}

	public abstract void chooseVisibleVariables();

	public abstract TraceModel getTraceModel();

	public void refresh() {
	}

	/** True until a zoom is first set. */
	protected boolean isInitialView() {
		return initialView;
	}

	public void setZoom(double zoom) {
		// This is cleared even when no panel exists yet, so a zoom set before the panels are built
		// still ends the initial view.
		initialView = false;
		for (ProcessPanel p : processDisplayPanel)
			p.setZoom(zoom);
		mainArea.revalidate();
	}

	public void setZooms(double[] zooms) {
		initialView = false;
		// Only the common prefix is applied. Extra zooms or extra panels are left as they are, so
		// arrays of another length are accepted.
		for (int i = 0; i < zooms.length && i < processDisplayPanel.length; i++)
			processDisplayPanel[i].setZoom(zooms[i]);
		mainArea.revalidate();
	}

	public double[] getZooms() {
		// The array has one entry per panel and is empty while no panels are built.
		double[] zooms = new double[processDisplayPanel.length];
		for (int i = 0; i < zooms.length; i++)
			zooms[i] = processDisplayPanel[i].getZoom();
		return zooms;
	}

	public boolean[] getVisibleProcesses() {
		boolean[] v = new boolean[processDisplayPanel.length];
		for (int i = 0; i < v.length; i++)
			v[i] = processDisplayPanel[i].isVisible();
		return v;
	}

	public void setVisibleProcesses(boolean[] v) {
		// As with setZooms, a longer or shorter array touches only the panels it covers.
		for (int i = 0; i < v.length && i < processDisplayPanel.length; i++)
			processDisplayPanel[i].setVisible(v[i]);
		mainArea.revalidate();
		mainArea.repaint();
	}

	protected void showError(CannotEvaluateException e) {
		// The context is added on its own line only when it is non-empty. For example, message "m"
		// and context "c" give "...step.\nm\nc".
		String context = e.errorContext == null || e.errorContext.isEmpty() ? "" : "\n" + e.errorContext;
		Main.infoError.show(CANNOT_EVALUATE_MESSAGE + "\n" + e.getMessage() + context);
	}
}
