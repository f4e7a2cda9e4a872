/*
 * Writes a small model to a temporary file, opens it in a SystemInspector on the event thread, and
 * starts a Swing timer that answers any dialog showing every 50 ms. A file chooser gets saveDir
 * and is approved. Any other dialog has its message recorded in messages, or an empty string if it
 * has no option pane, and is then closed. This lets tests run GUI actions that open dialogs
 * without blocking and then check the recorded text. Call close to stop the timer and dispose of
 * the window.
 */
package app.simulator;

import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/** A main window on a small model with test code; answers the dialogs the generator opens. */
public final class YggdrasilFixture {
	public static final String DECLARATIONS = "int x = 0; int __reach__ = 0; int __single__ = 0;";
	public final ArrayList<String> messages = new ArrayList<String>();
	public SystemInspector inspector;
	public Yggdrasil yggdrasil;
	public File saveDir;
	private Timer closer;

	public YggdrasilFixture(String declarations) throws Exception {
		final File model = File.createTempFile("ygg", ".xml");
		// Template T runs A to B to C. A has the invariant c <= 4 and entry code. The step into B
		// needs c >= 3 and resets d and sets x to 7. B has exit code "leave B", and the step to C
		// needs d >= 1. The XML escapes the < > and & in expressions.
		Files.writeString(model.toPath(), "<nta><declaration>" + declarations + " clock c; clock d;</declaration>"
				+ "<template name=\"T\"><location id=\"a\" name=\"A\" x=\"0\" y=\"0\" invariant=\"c &lt;= 4\" testcodeEnter=\"start $(x)\"/>"
				+ "<location id=\"b\" name=\"B\" x=\"99\" y=\"0\" invariant=\"c &lt;= 10 &amp;&amp; d &lt;= 10\" testcodeExit=\"leave B\"/>"
				+ "<location id=\"c\" name=\"C\" x=\"199\" y=\"0\"/><init ref=\"a\"/>"
				+ "<transition source=\"a\" target=\"b\" guard=\"c &gt;= 3\" assignment=\"d = 0, x = 7\" testcode=\"go $(x)\"/>"
				+ "<transition source=\"b\" target=\"c\" guard=\"d &gt;= 1\""
				+ " testcode=\"at $(c,) $(c^) $(c-d,) $(c-d^) $(c-d#) \\$(x) $(x)$(y)\"/></template>"
				+ "<system>P = T(); system P;</system><queries><query formula=\"E&lt;&gt; P.C\" comment=\"\"/>"
				+ "<query formula=\"E&lt;&gt; x == 99\" comment=\"\"/></queries></nta>");
		// saveDir sits next to the temporary model and is named after it plus ".tests"; this
		// constructor does not create it.
		saveDir = new File(model.getParentFile(), model.getName() + ".tests");
		onEdt(() -> {
			inspector = new SystemInspector();
			inspector.openDocument(model);
			yggdrasil = inspector.yggdrasil;
			// A Swing Timer runs its action on the event thread, the same thread as the window
			// code it inspects.
			closer = new Timer(50, e -> answerDialogs());
			closer.start();
		});
	}

	public static void onEdt(Runnable r) throws Exception {
		// invokeAndWait blocks until r has finished; it throws an Error if called from the event
		// thread itself, and an exception thrown by r comes back wrapped in
		// InvocationTargetException.
		EventQueue.invokeAndWait(r);
	}

	public void close() throws Exception {
		onEdt(() -> {
			closer.stop();
			inspector.dispose();
		});
	}

	/** The file chooser gets saveDir; a message is kept and its dialog closed. */
	private void answerDialogs() {
		for (Window w : Window.getWindows()) {
			// Only dialogs still showing are handled, and a disposed dialog no longer shows, so no
			// message is recorded twice.
			if (w instanceof JDialog && w.isShowing()) {
				final JFileChooser chooser = find(w, JFileChooser.class);
				if (chooser != null) {
					chooser.setSelectedFile(saveDir);
					chooser.approveSelection();
				} else {
					final JOptionPane pane = find(w, JOptionPane.class);
					// String.valueOf turns a non-string message, or null, into text.
					messages.add(pane == null ? "" : String.valueOf(pane.getMessage()));
					w.dispose();
				}
			}
		}
	}

	/**
	 * Searches depth first, checking c itself first, and returns the first match in component
	 * order, or null if there is none.
	 */
	public static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c)) {
			return type.cast(c);
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				final T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The problems listed in the Editor tab, one row a line */
	public String problems() {
		// Uses the first JTable found under the editor.
		final javax.swing.table.TableModel m = find(inspector.editor, javax.swing.JTable.class).getModel();
		final StringBuilder s = new StringBuilder();
		for (int r = 0; r < m.getRowCount(); r++) {
			for (int c = 0; c < m.getColumnCount(); c++) {
				// Cells are separated by spaces, and a line ends after the last column, so a row
				// of "error" and "msg" becomes "error msg" followed by a line break.
				s.append(m.getValueAt(r, c)).append(c + 1 < m.getColumnCount() ? " " : "\n");
			}
		}
		return s.toString();
	}

	/** The rows of the trace list as text */
	public ArrayList<String> rows() {
		final ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < yggdrasil.traceModel.size(); i++) {
			rows.add(String.valueOf(yggdrasil.traceModel.get(i)));
		}
		return rows;
	}
}
