/*
 * Starts the program through Main.main on a model written to a temporary file, finds the
 * SystemInspector window it opened and checks its tabs, the parsed system, the problem table and
 * both simulators. start writes MODEL with its placeholder filled and keeps the window in
 * inspector. close disposes that window after each test. find and count walk the Swing component
 * tree depth first. Every check of Swing state runs inside EventQueue.invokeAndWait. A second
 * invokeAndWait block runs only after any events posted during the first one.
 */
package com.talvitec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.simulator.ProcessPanel;
import app.simulator.XmlViewLoader;

import com.talvitec.model.core2.Query;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start job: Main opens the main window on a model file given as the first argument.
 */
public class MainTest {

	/**
	 * The rule gives each test a fresh folder, so newFile("model.xml") never meets a file from an
	 * earlier test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by start and read by close; it stays null when a test fails before start finds a window.
	 */
	private SystemInspector inspector;

	/**
	 * Two templates that synchronise on channel a, with P instantiated as P1, so the expected
	 * process names are P1 and Q. start replaces ASSIGN, the assignment of P's only transition.
	 */
	private static final String MODEL = "<nta>\n"
			+ "<declaration>int x = 0; clock c; chan a;</declaration>\n"
			+ "<template name=\"P\">\n"
			+ "<location id=\"p0\" name=\"A\" x=\"50\" y=\"50\" invariant=\"c &lt;= 5\"/>\n"
			+ "<location id=\"p1\" name=\"B\" x=\"150\" y=\"50\"/>\n"
			+ "<init ref=\"p0\"/>\n"
			+ "<transition source=\"p0\" target=\"p1\" guard=\"c &gt;= 2\" synchronisation=\"a!\" assignment=\"ASSIGN\"/>\n"
			+ "</template>\n"
			+ "<template name=\"Q\">\n"
			+ "<location id=\"q0\" name=\"C\" x=\"50\" y=\"50\"/>\n"
			+ "<init ref=\"q0\"/>\n"
			+ "<transition source=\"q0\" target=\"q0\" synchronisation=\"a?\"/>\n"
			+ "</template>\n"
			+ "<system>P1 = P(); system P1, Q;</system>\n"
			+ "</nta>\n";

	/** Runs Main on a model whose one assignment is given, and returns the window it opened. */
	private SystemInspector start(String assignment) throws Exception {
		File model = tmp.newFile("model.xml");
		Files.write(model.toPath(), MODEL.replace("ASSIGN", assignment).getBytes("UTF-8"));
		Main.main(new String[] { model.getPath() });
		// Frame.getFrames also returns windows disposed by earlier tests in the same JVM.
		// isDisplayable skips those, and the last displayable match is kept.
		for (Frame f : Frame.getFrames())
			if (f instanceof SystemInspector && f.isDisplayable())
				inspector = (SystemInspector) f;
		assertNotNull(inspector);
		return inspector;
	}

	@After
	public void close() throws Exception {
		if (inspector != null)
			EventQueue.invokeAndWait(inspector::dispose);
	}

	/**
	 * Pre-order search that tests c itself first and returns the first match, or null when no
	 * component in the tree has the type.
	 */
	private static <T> T find(Component c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, type);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * Counts c itself plus every descendant of the type; a leaf that does not match gives 0.
	 */
	private static int count(Component c, Class<?> type) {
		int n = type.isInstance(c) ? 1 : 0;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				n += count(child, type);
		return n;
	}

	@Test
	public void opensTheModelInTheTabs() throws Exception {
		SystemInspector si = start("x = x + 1, c = 0");
		EventQueue.invokeAndWait(() -> {
			assertTrue(si.isShowing());
			JTabbedPane tabs = find(si.getContentPane(), JTabbedPane.class);
			// Five tabs, with the verifier at index 3 and the editor at index 0.
			assertEquals(5, tabs.getTabCount());
			assertEquals("Editor", tabs.getTitleAt(0));
			assertSame(si.verifier, tabs.getComponentAt(3));
			TalvitecSystem s = (TalvitecSystem) si.system.value;
			assertEquals(2, s.getNoOfProcesses());
			assertEquals("P1", s.getProcess(0).getName());
			assertEquals("Q", s.getProcess(1).getName());
			// The filled model declares every identifier it uses, so the editor's problem table
			// has no rows.
			assertEquals(0, find(si.editor, JTable.class).getRowCount());
			// a tab change activates the symbolic simulator, which enables the view actions
			si.showTab(si.simulator);
			assertTrue(si.viewProcessesAction.isEnabled());
		});
		// Runs after the first block, so the panels are counted only after the tab change has been
		// handled.
		EventQueue.invokeAndWait(() -> {
			// the simulator tab shows a panel for each process
			assertEquals(2, count(si.simulator, ProcessPanel.class));
			si.showTab(si.verifier);
			assertTrue(!si.viewProcessesAction.isEnabled());
		});
	}

	@Test
	public void listsAnUnknownIdentifierInTheEditor() throws Exception {
		// y is never declared. The table then holds exactly one row: its severity, a location
		// naming the transition, and the message. The editor tab stays selected.
		SystemInspector si = start("x = y + 1");
		EventQueue.invokeAndWait(() -> {
			TableModel problems = find(si.editor, JTable.class).getModel();
			assertEquals(1, problems.getRowCount());
			assertEquals("error", problems.getValueAt(0, 0));
			assertTrue(String.valueOf(problems.getValueAt(0, 1)).contains("transition"));
			assertTrue(String.valueOf(problems.getValueAt(0, 2)).contains("Unknown identifier: y"));
			assertSame(si.editor, find(si.getContentPane(), JTabbedPane.class).getSelectedComponent());
		});
	}

	@Test
	public void opensAnotherModelInEveryTab() throws Exception {
		SystemInspector si = start("x = x + 1, c = 0");
		File other = tmp.newFile("other.xml");
		// A second model with one template R and one query. Every tab must switch to it, not only
		// the one that is showing.
		Files.write(other.toPath(), ("<nta><template name=\"R\"><location id=\"r0\" name=\"I\"/><init ref=\"r0\"/></template>"
				+ "<system>system R;</system><queries><query formula=\"E&lt;&gt; R.I\"/></queries></nta>").getBytes("UTF-8"));
		EventQueue.invokeAndWait(() -> {
			si.showTab(si.simulator);
			si.openDocument(other);
		});
		EventQueue.invokeAndWait(() -> {
			assertEquals("R", ((TalvitecSystem) si.system.value).getProcess(0).getName());
			assertEquals(1, count(si.simulator, ProcessPanel.class));
			assertEquals("E<> R.I", ((Query) find(si.verifier, JList.class).getModel().getElementAt(0)).getFormula());
			si.showTab(si.concreteSimulator);
		});
		// A separate turn on the event queue, so the concrete tab is counted only after showTab
		// has been handled.
		EventQueue.invokeAndWait(() -> assertEquals(1, count(si.concreteSimulator, ProcessPanel.class)));
	}

	@Test
	public void servesScaledIconsToTheXmlViews() throws Exception {
		// swixml's own converter cannot read SVG; IconScaler scales the size named in the file name
		Icon icon = ((JLabel) new XmlViewLoader(this).render(new StringReader("<label icon=\"bar-24x12.svg\"/>"))).getIcon();
		// The expected size is the size in the file name times fontScale, rounded. For example, 24
		// at a scale of 1.5 gives 36.
		assertEquals(Math.round(24 * Main.mainOptions.fontScale), icon.getIconWidth());
		assertEquals(Math.round(12 * Main.mainOptions.fontScale), icon.getIconHeight());
	}
}
