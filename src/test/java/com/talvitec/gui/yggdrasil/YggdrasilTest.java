/*
 * Runs the test generator's tab actions on a fixture model and checks the result rows, the
 * coverage marks, the selected row's statistics and the saved test cases. YggdrasilFixture builds
 * the tab, collects its rows, messages and problems, and gives a save folder; close() releases it
 * after each test. Each action runs on the event thread through onEdt, so the rows are complete
 * when the assertions read them.
 */
package com.talvitec.gui.yggdrasil;

import static app.simulator.YggdrasilFixture.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.simulator.TraceCollector;
import app.simulator.YggdrasilFixture;

import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** The generator's jobs as a user runs them from the tab. */
public class YggdrasilTest {
	/**
	 * The expected text of the single saved test case; y is left marked there because the model
	 * has no variable of that name.
	 */
	private static final String CODE = "\n\nstart 0\n\ngo 0\n\nleave B\n\nat 3 10 3 4 1 $(x) 7???y???\n\n";
	private YggdrasilFixture f;

	@After
	public void close() throws Exception {
		// f stays null if open() was never reached or its fixture constructor threw.
		if (f != null) {
			f.close();
		}
	}

	private Yggdrasil open(String declarations) throws Exception {
		f = new YggdrasilFixture(declarations);
		return f.yggdrasil;
	}

	@Test
	public void addsSatisfiedQueriesAsTracesAndFalseOnesAsText() throws Exception {
		final Yggdrasil y = open(YggdrasilFixture.DECLARATIONS);
		onEdt(() -> y.addQueryAction.actionPerformed(null));
		// The satisfied query gives a trace row with its coverage, and the unsatisfied one gives
		// only its text.
		assertEquals(Arrays.asList("-- Query --", "Trace coverage: 2/2", "Property is not satisfied."), f.rows());
	}

	@Test
	public void addsDepthTracesAndRefusesABadDepth() throws Exception {
		final Yggdrasil y = open(YggdrasilFixture.DECLARATIONS);
		final JTextField depth = YggdrasilFixture.find(y, JTextField.class);
		onEdt(() -> {
			depth.setText("two");
			y.addDepthAction.actionPerformed(null);
		});
		// A depth that is not a number is reset to 20, and no rows are added for it.
		assertEquals("20", depth.getText());
		assertTrue(f.rows().isEmpty());
		onEdt(() -> {
			depth.setText("2");
			y.addDepthAction.actionPerformed(null);
		});
		assertEquals(Arrays.asList("-- Depth --", "Trace coverage: 2/2"), f.rows());
	}

	@Test
	public void coversEachEdgeAndMarksCoveredEdges() throws Exception {
		final Yggdrasil y = open(YggdrasilFixture.DECLARATIONS);
		final JComboBox[] combos = new JComboBox[2];
		onEdt(() -> {
			// The process box is the one whose first item is "All processes"; its parent's third
			// component is the edge box that gets the check marks.
			for (java.awt.Component c : ((java.awt.Container) y.getComponent(0)).getComponents()) {
				JComboBox box = YggdrasilFixture.find(c, JComboBox.class);
				if (box != null && "All processes".equals(box.getItemAt(0))) {
					combos[0] = box;
					combos[1] = (JComboBox) box.getParent().getComponent(2);
				}
			}
			// Index 1 picks a single process instead of all processes before edges are covered.
			combos[0].setSelectedIndex(1);
			y.addEdgeAction.actionPerformed(null);
		});
		// A -> B alone covers the first edge; the second needs a trace through both
		assertEquals(Arrays.asList("-- Individual Edges --", "Trace coverage: 1/2", "Trace coverage: 2/2"), f.rows());
		assertEquals("\u2713 A -> B", combos[1].getItemAt(1));
		assertEquals("\u2713 B -> C", combos[1].getItemAt(2));
	}

	@Test
	public void showsCoverageAndTracesOfTheSelectedRow() throws Exception {
		final Yggdrasil y = open(YggdrasilFixture.DECLARATIONS);
		final JList list = YggdrasilFixture.find(y, JList.class);
		onEdt(() -> {
			y.generateAction.actionPerformed(null);
			list.setSelectedIndex(1);
		});
		// Row 1 is the first trace under the header, and its collector holds that trace's own
		// coverage.
		final TraceCollector trace = (TraceCollector) y.traceModel.get(1);
		assertEquals(trace.coverage.getStatistics(), Yggdrasil.getCovStatistics(y).getText());
		assertTrue(trace.coverage.getStatistics().contains("P. A -> B: taken 1x"));
		onEdt(() -> list.setSelectedIndex(y.traceModel.size() - 1));
		// The last row holds the generator's total, and selecting it shows the generator's
		// statistics instead of a trace's.
		assertEquals("Total Coverage: 2/2", y.traceModel.lastElement());
		assertEquals(y.testGenerator.coverage.getStatistics(), Yggdrasil.getCovStatistics(y).getText());
		onEdt(() -> {
			list.setSelectedIndex(1);
			// Click count 2 makes this a double-click, which loads the row's trace into the
			// simulator and switches the tabs to it.
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false));
		});
		assertEquals("trace shown", 2 * 2 + 1, Yggdrasil.getInspector(y).simulator.getTraceModel().getSize());
		assertEquals(Yggdrasil.getInspector(y).simulator, ((JTabbedPane) y.getParent()).getSelectedComponent());
	}

	@Test
	public void savesOneSubstitutedFilePerTestCaseAndReportsUnknownNames() throws Exception {
		final Yggdrasil y = open(YggdrasilFixture.DECLARATIONS);
		onEdt(() -> {
			y.addQueryAction.actionPerformed(null);
			y.saveTestCasesAction.actionPerformed(null);
		});
		// One satisfied query gives exactly one test case file.
		assertEquals(Arrays.asList("testcase0"), Arrays.asList(f.saveDir.list()));
		assertEquals(CODE, Files.readString(new File(f.saveDir, "testcase0").toPath()));
		assertTrue(f.messages.get(0).contains("variable parsing issues"));
		assertTrue(f.problems(), f.problems().contains("Variable not found: y"));
	}

	@Test
	public void explainsMissingGeneratorVariables() throws Exception {
		// The declarations lack the generator's helper variables, so the depth and edge actions
		// each fail on an unknown identifier.
		final Yggdrasil y = open("int x = 0;");
		onEdt(() -> {
			y.addDepthAction.actionPerformed(null);
			y.addEdgeAction.actionPerformed(null);
		});
		assertEquals(Arrays.asList("-- Depth --", "Error... Unknown identifier: __reach__",
				"-- Individual Edges --", "Error... Unknown identifier: __single__"), f.rows());
		// The first message suggests the declaration to add.
		assertTrue(f.messages.get(0).contains("int __reach__=0;"));
		// one message, not one for each edge
		assertEquals(2, f.messages.size());
	}
}
