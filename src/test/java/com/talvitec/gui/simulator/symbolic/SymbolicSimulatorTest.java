/*
 * Builds a SystemInspector directly on the event thread, loads MODEL from a fresh temp directory
 * and shows the symbolic simulator tab. The tests then act through its actions and static
 * accessors. edt runs a Callable with invokeAndWait, and waitFor polls it. answer starts a
 * background thread that handles the next showing dialog holding a given component. It must be
 * called before the action that opens a modal dialog, because run does not return until that
 * action does. step fires the first choice and expects one record and one state more in the trace.
 */
package com.talvitec.gui.simulator.symbolic;

import static org.junit.Assert.*;

import app.simulator.CoverageRegistry;
import app.simulator.MscPanel;
import app.simulator.ProcessPanel;
import app.simulator.SymbolicTraceModel;
import app.simulator.VariableTree;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.Template;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.symbolic.SymbolicState;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The jobs of the symbolic simulator tab, run as the program joins it, on a small model. */
public class SymbolicSimulatorTest {
	/**
	 * P goes A to B on a! once c >= 2, and Q takes a? at the same time. Clocks c and d make the
	 * full DBM show their difference.
	 */
	static final String MODEL = "<nta><declaration>int x = 0; clock c; clock d; chan a;</declaration>"
		+ "<template name=\"P\"><location id=\"p0\" name=\"A\" x=\"50\" y=\"50\" invariant=\"c &lt;= 5\"/>"
		+ "<location id=\"p1\" name=\"B\" x=\"150\" y=\"50\"/><init ref=\"p0\"/>"
		+ "<transition source=\"p0\" target=\"p1\" guard=\"c &gt;= 2\" synchronisation=\"a!\" assignment=\"x = x + 1\"/>"
		+ "<transition source=\"p1\" target=\"p0\" assignment=\"c = 0\"/></template>"
		+ "<template name=\"Q\"><location id=\"q0\" name=\"C\" x=\"50\" y=\"50\"/><location id=\"q1\" name=\"D\" x=\"150\" y=\"50\"/>"
		+ "<init ref=\"q0\"/><transition source=\"q0\" target=\"q1\" synchronisation=\"a?\" assignment=\"x = x * 2\"/>"
		+ "<transition source=\"q1\" target=\"q0\"/></template><system>system P, Q;</system></nta>";

	SystemInspector inspector;
	SymbolicSimulator sim;
	File dir;

	static <T> T edt(Callable<T> c) throws Exception {
		// The array carries the result out of the lambda, which cannot assign a local.
		Object[] r = new Object[1];
		EventQueue.invokeAndWait(() -> {
			try {
				r[0] = c.call();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return (T)r[0];
	}

	static void run(Runnable r) throws Exception {
		edt(() -> { r.run(); return null; });
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		// Up to 200 polls 50 ms apart; fail ends the test when the condition never holds.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			if (edt(c))
				return;
		fail();
	}

	/**
	 * Pre-order like the concrete test's search, but c itself is never checked, only its
	 * descendants.
	 */
	static <T> List<T> find(Container c, Class<T> type) {
		List<T> list = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				list.add(type.cast(x));
			if (x instanceof Container)
				list.addAll(find((Container)x, type));
		}
		return list;
	}

	/** Handles the next modal dialog showing a component of the given type, on the event thread. */
	static <T> void answer(Class<T> type, Consumer<JDialog> handler) {
		// Exceptions, including the fail from a timeout, are swallowed, so an unanswered dialog
		// ends only this thread.
		new Thread(() -> {
			try {
				waitFor(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && !find((JDialog)w, type).isEmpty()) {
							// The handler runs inside the polled Callable, so it is on the event
							// thread.
							handler.accept((JDialog)w);
							return true;
						}
					return false;
				});
			} catch (Exception e) {
			}
		}).start();
	}

	/** Answers an option pane with value, keeps its message in msg[0]. */
	static void answer(int value, String[] msg) {
		answer(JOptionPane.class, d -> {
			JOptionPane p = find(d, JOptionPane.class).get(0);
			// The message is read before setValue closes the pane.
			msg[0] = String.valueOf(p.getMessage());
			p.setValue(value);
		});
	}

	/** Unchecks the first box of a check list dialog and confirms. */
	static void uncheckFirst() {
		answer(JCheckBox.class, d -> {
			find(d, JCheckBox.class).get(0).setSelected(false);
			find(d, JOptionPane.class).get(0).setValue(JOptionPane.OK_OPTION);
		});
	}

	static void choose(File f) {
		answer(JFileChooser.class, d -> {
			JFileChooser c = find(d, JFileChooser.class).get(0);
			c.setSelectedFile(f);
			c.approveSelection();
		});
	}

	int size() throws Exception {
		return edt(() -> sim.getTraceModel().getSize());
	}

	JList choices() {
		return SymbolicSimulator.getChoiceList(sim);
	}

	/** Waits for the choices of the selected state, then steps the first through the step action. */
	void step() throws Exception {
		int n = size();
		waitFor(() -> choices().getModel().getSize() > 0 && sim.stepAction.isEnabled());
		run(() -> { choices().setSelectedIndex(0); sim.stepAction.actionPerformed(null); });
		// A step adds a transition record and its target state.
		waitFor(() -> sim.getTraceModel().getSize() == n + 2);
	}

	String tree() {
		VariableTree t = find(sim, VariableTree.class).get(0);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < t.getRowCount(); i++)
			rows.add(t.getPathForRow(i).getLastPathComponent().toString());
		return rows.toString();
	}

	@Before
	public void open() throws Exception {
		dir = Files.createTempDirectory("sym").toFile();
		File model = new File(dir, "m.xml");
		Files.write(model.toPath(), MODEL.getBytes("UTF-8"));
		run(() -> {
			inspector = new SystemInspector();
			inspector.setVisible(true);
			inspector.openDocument(model);
			sim = inspector.simulator;
			inspector.showTab(sim);
		});
		// At the start P sits in A and Q in C with one joint choice, the synchronised a.
		waitFor(() -> sim.getTraceModel().getSize() == 1 && choices().getModel().getSize() == 1);
	}

	@After
	public void close() throws Exception {
		run(() -> inspector.dispose());
	}

	@Test
	public void initialState() throws Exception {
		SymbolicState s = edt(() -> (SymbolicState)sim.getTraceModel().getElementAt(0));
		assertEquals("A", s.getLocations()[0].getLocation().getName());
		assertEquals("C", s.getLocations()[1].getLocation().getName());
		assertEquals(2, (int)edt(() -> find(sim, ProcessPanel.class).size()));
		String tree = edt(() -> tree());
		// The tree shows x and A's invariant on c.
		assertTrue(tree, tree.contains("x = 0") && tree.contains("c <= 5"));
	}

	@Test
	public void stepAndMove() throws Exception {
		step();
		// a double click takes the selected choice
		waitFor(() -> choices().getModel().getSize() == 2 && sim.stepAction.isEnabled());
		run(() -> choices().dispatchEvent(new MouseEvent(choices(), MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false)));
		waitFor(() -> sim.getTraceModel().getSize() == 5);
		run(() -> sim.firstAction.actionPerformed(null));
		run(() -> sim.nextAction.actionPerformed(null));
		assertEquals(1, (int)edt(() -> SymbolicSimulator.getLeadTraceIndex(sim)));
		run(() -> sim.lastAction.actionPerformed(null));
		run(() -> sim.prevAction.actionPerformed(null));
		assertEquals(3, (int)edt(() -> SymbolicSimulator.getLeadTraceIndex(sim)));
		// stepping inside the trace asks first; refused, nothing changes
		run(() -> SymbolicSimulator.selectTraceIndex(sim, 0));
		waitFor(() -> SymbolicSimulator.getCurrentState(sim) == sim.getTraceModel().getElementAt(0) && choices().getModel().getSize() == 1);
		run(() -> choices().setSelectedIndex(0));
		String[] msg = new String[1];
		// Registered first, since the step action shows a modal question and run blocks until it
		// is answered.
		answer(JOptionPane.CANCEL_OPTION, msg);
		run(() -> sim.stepAction.actionPerformed(null));
		assertNotNull(msg[0]);
		assertEquals(5, size());
		answer(JOptionPane.OK_OPTION, msg);
		run(() -> sim.stepAction.actionPerformed(null));
		assertEquals(3, size());
	}

	@Test
	public void randomAndReplay() throws Exception {
		run(() -> find(sim, javax.swing.JSlider.class).get(0).setValue(60));
		run(() -> sim.randomAction.actionPerformed(null));
		waitFor(() -> sim.getTraceModel().getSize() >= 9);
		run(() -> sim.randomAction.actionPerformed(null));
		// Stopping the random run clears the caller.
		assertNull(edt(() -> SymbolicSimulator.getCaller(sim)));
		int n = size();
		run(() -> SymbolicSimulator.selectTraceIndex(sim, 0));
		// Replay from 0 walks the same trace to its last index, n - 1, without changing its size.
		run(() -> sim.replayAction.actionPerformed(null));
		waitFor(() -> SymbolicSimulator.getCaller(sim) == null && SymbolicSimulator.getLeadTraceIndex(sim) == n - 1);
		assertEquals(n, size());
		// from inside the trace the question comes once, however many ticks pass while it is open
		run(() -> SymbolicSimulator.selectTraceIndex(sim, 0));
		run(() -> sim.randomAction.actionPerformed(null));
		Thread.sleep(500);
		answer(JOptionPane.OK_OPTION, new String[1]);
		waitFor(() -> Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof JDialog && w.isShowing()));
		run(() -> sim.randomAction.actionPerformed(null));
	}

	@Test
	public void view() throws Exception {
		run(() -> inspector.viewFullDBMAction.actionPerformed(null));
		waitFor(() -> tree().contains("c - d"));
		// Registered before the action, whose check list dialog blocks run until it is answered.
		uncheckFirst();
		run(() -> inspector.viewVariablesAction.actionPerformed(null));
		assertFalse(edt(() -> tree().contains("x =")));
		uncheckFirst();
		run(() -> inspector.viewProcessesAction.actionPerformed(null));
		assertFalse(edt(() -> find(sim, ProcessPanel.class).get(0).isVisible()));
		ProcessPanel p = edt(() -> find(sim, ProcessPanel.class).get(1));
		int w = edt(() -> p.canvas.getPreferredSize().width);
		// The first popup item widens the process canvas.
		run(() -> ((javax.swing.JMenuItem)p.getComponentPopupMenu().getComponent(0)).doClick());
		assertTrue(edt(() -> p.canvas.getPreferredSize().width) > w);
		// the chart follows the selection
		for (int i = 0; i < 12; i++)
			step();
		MscPanel msc = edt(() -> find(sim, MscPanel.class).get(0));
		run(() -> SymbolicSimulator.selectTraceIndex(sim, 0));
		waitFor(() -> msc.getViewport().getViewPosition().y == 0);
		run(() -> sim.lastAction.actionPerformed(null));
		waitFor(() -> msc.getViewport().getViewPosition().y > 0);
	}

	@Test
	public void saveAndLoad() throws Exception {
		step();
		step();
		File f = new File(dir, "t.xtr");
		choose(f);
		run(() -> sim.saveTraceAction.actionPerformed(null));
		assertTrue(f.length() > 0);
		List<String> before = edt(() -> rows());
		run(() -> {
			// A trace of only element 0 replaces the two steps, so the load below has to bring
			// them back.
			ArrayList start = new ArrayList();
			start.add(((SymbolicTraceModel)sim.getTraceModel()).getTransition(0));
			sim.setTrace(start, 0);
		});
		assertEquals(1, size());
		choose(f);
		run(() -> sim.loadTraceAction.actionPerformed(null));
		assertEquals(before, edt(() -> rows()));
		// trace file errors
		File bad = new File(dir, "bad.xtr");
		// Content that is not a trace and a missing file each show an error message and leave the
		// loaded trace as it was.
		Files.write(bad.toPath(), "no trace".getBytes());
		String[] msg = new String[1];
		choose(bad);
		answer(JOptionPane.OK_OPTION, msg);
		run(() -> sim.loadTraceAction.actionPerformed(null));
		waitFor(() -> msg[0] != null);
		assertTrue(msg[0], msg[0].contains("not a valid trace"));
		msg[0] = null;
		choose(new File(dir, "none.xtr"));
		answer(JOptionPane.OK_OPTION, msg);
		run(() -> sim.loadTraceAction.actionPerformed(null));
		waitFor(() -> msg[0] != null);
		assertTrue(msg[0], msg[0].contains("File not found"));
		assertEquals(before, edt(() -> rows()));
	}

	List<String> rows() {
		List<String> rows = new ArrayList<>();
		// Even indexes hold states; each one adds its location names followed by its variable
		// values.
		for (int i = 0; i < sim.getTraceModel().getSize(); i += 2) {
			SymbolicState s = (SymbolicState)sim.getTraceModel().getElementAt(i);
			for (SystemLocation l : s.getLocations())
				rows.add(l.getLocation().getName());
			rows.add(Arrays.toString(s.getVariableValues()));
		}
		return rows;
	}

	@Test
	public void markVisited() throws Exception {
		run(() -> inspector.markVisited.doClick());
		assertTrue(sim.coverageAction.isEnabled());
		step();
		CoverageRegistry r = SymbolicSimulator.getCovRegistry(sim);
		Template p = ((TalvitecSystem)inspector.system.value).getProcess(0).getTemplate();
		assertTrue(r.enabled);
		assertTrue(r.processes[0].containsKey(p.getEdges().get(0)));
		assertFalse(r.processes[0].containsKey(p.getEdges().get(1)));
		// One step visits both of P's locations and only its first edge.
		assertTrue(r.summary(), r.summary().startsWith("P: 2/2 locations, 1/2 edges"));
		// moving back unvisits
		run(() -> SymbolicSimulator.selectTraceIndex(sim, 0));
		// Selecting state 0 drops the coverage of the later steps, and returning to the last state
		// adds it again.
		waitFor(() -> !r.processes[0].containsKey(p.getEdges().get(0)));
		run(() -> sim.lastAction.actionPerformed(null));
		waitFor(() -> r.processes[0].containsKey(p.getEdges().get(0)));
		// a loaded trace counts its own initial state, whatever the old trace's selection
		File f = new File(dir, "t.xtr");
		choose(f);
		run(() -> sim.saveTraceAction.actionPerformed(null));
		choose(f);
		run(() -> sim.loadTraceAction.actionPerformed(null));
		run(() -> sim.lastAction.actionPerformed(null));
		waitFor(() -> r.summary().startsWith("P: 2/2 locations, 1/2 edges"));
		// a new trace starts unvisited
		run(() -> sim.setTrace(new ArrayList(Arrays.asList(((SymbolicTraceModel)sim.getTraceModel()).getTransition(0))), 0));
		waitFor(() -> !r.processes[0].containsKey(p.getEdges().get(0)));
	}
}
