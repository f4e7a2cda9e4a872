package com.talvitec.gui.yggdrasil;

import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Query;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import app.simulator.AddDepthAction;
import app.simulator.AddEdgeAction;
import app.simulator.AddQueryAction;
import app.simulator.CoverageTextAction;
import app.simulator.GenerateAction;
import app.simulator.OslcUploadAction;
import app.simulator.SaveTestCasesAction;
import app.simulator.SystemHolder;
import app.simulator.SystemObserver;
import app.simulator.TabPanel;
import app.simulator.TraceCodeGenerator;
import app.simulator.TraceCollector;
import app.simulator.TraceDoubleClickAdapter;
import app.simulator.TraceSelectionListener;
import app.simulator.TraceVerifier;
import app.simulator.XmlViewLoader;
import app.simulator.YggdrasilItemListener;

/**
 * The Yggdrasil-as-a-tab
 * This is the main class for every test generation usage of Yggdrasil:
 * containing the cover generation entries in the GUI,
 * directing the tasks to the test generator,
 * directing the display of generated traces,
 * directing the coverage statistic display and
 * directing the saving of generated test cases.
 *
 */
public class Yggdrasil
extends TabPanel
{
	/** The resource bundle */
	private static final ResourceBundle		locale			= ResourceBundle.getBundle("locale.Yggdrasil");

	/** Reference to the system inspector */
	private SystemInspector		    inspector;

	/** The document to refer to for test case save */
	private SystemHolder			    document;

	/** The system to be read from */
	public SystemHolder				system;

	/** The combo box for choosing single query for test generation */
	private JComboBox			queryCombo;

	/** The combo box for choosing order for single query test generation */
	private JComboBox			queryOrderCombo;

	/** The combo box for choosing trace search policy for single query test generation */
	private JComboBox			queryTraceCombo;

	/** The text field for choosing max depth */
	private JTextField			depthText;

	/** The combo box for choosing order for depth-limit test generation */
	private JComboBox			depthOrderCombo;

	/** The combo box for choosing trace search policy for depth-limit test generation */
	private JComboBox			depthTraceCombo;

	/** The combo box for choosing process for edge-cover test generation */
	private JComboBox			procCombo;

	/** The combo box for choosing edge for edge-cover test generation */
	private JComboBox			edgeCombo;

	/** The combo box for choosing order for edge-cover test generation */
	private JComboBox			edgeOrderCombo;

	/** The combo box for choosing trace search policy for edge-cover test generation */
	private JComboBox			edgeTraceCombo;

	/** The list that lists all resulting traces */
	private JList				traces;

	/** The check box for single query test generation */
	private JCheckBox			doQuery;

	/** The check box for depth-limit test generation */
	private JCheckBox			doDepth;

	/** The check box for edge-cover test generation */
	private JCheckBox			doSingle;

	/** The text area to display coverage statistics for one trace */
	private JTextArea			covStatistics;

	/** The depth text field */
	private JTextField			depth;

	/** The storage for currently selected test cases */
	private ArrayList			testCases		= new ArrayList();

	/** This is the content model for {@link #traces}. */
	public DefaultListModel		traceModel	= new DefaultListModel();

	/** The simulator used to display selected traces */
	private SymbolicSimulator		simulator;

	
	/** The generator instance to refer to */
	public TraceVerifier		testGenerator;

	/** The default directory for saving test cases */
	private static final String				DEFAULT_DIR		= "testcases";

	/** The possible options for search order */
	private static final String[]			orderOptions	= { "Breadth", "Depth", "Random" };

	/** The possible options for trace search policy */
	private static final String[]			traceOptions	= { "Some", "Shortest", "Fastest" };

	/** The action that adds a query */
	public AbstractAction	addQueryAction	= new AddQueryAction( this );

	/** The action that adds a depth limit */
	public AbstractAction	addDepthAction		= new AddDepthAction( this );

	/** The action that adds an edge limit */
	public AbstractAction	addEdgeAction		= new AddEdgeAction( this );
	
	/** The action that generates test cases */
	public AbstractAction	generateAction		= new GenerateAction( this );
	
	/** The action that saves test cases to file */
	public AbstractAction	saveTestCasesAction		= new SaveTestCasesAction( this );
	
	/** The action that shows the total coverage */
	public AbstractAction	showTotalCoverage		= new CoverageTextAction( this );

	/** The action for the OSLC output **/
	public AbstractAction outputOslcAction = new OslcUploadAction( this );


	/** 
	 * Construct a new 'yggdrasil' xpanel
	 * @param _inspector the system inspector
	 * @param _document the document to refer to
	 * @param _system the system to read from
	 * @param _simulator the symbolic simulator
	 */
	public Yggdrasil(SystemInspector _inspector, SystemHolder _document, SystemHolder _system,
					 SymbolicSimulator _simulator ) {

		this.inspector = _inspector;
		this.document = _document;
		this.system = _system;
		this.simulator = _simulator;
		this.testGenerator = new TraceVerifier(inspector, system, this);
		// Load the necessary views
		XmlViewLoader xmlLoader = new XmlViewLoader(this);
		// None of the combos, list or text fields used below is assigned in this class, so they
		// must be set by this insert. It has to run before any of them is touched.
		xmlLoader.insert("xml/yggdrasil.xml", this);

		// Remove some buttons depending on installation and use
		if (!Main.YGGDRASIL_FEATURES) {
			// Hidden and disabled rather than removed, so the loaded layout stays as it is.
			JButton button = (JButton) xmlLoader.find("outputOslcTest");
			if (button != null) {
				button.setVisible(false);
				button.setEnabled(false);
			}
		}
		// Initialize combo boxes
		Font font = queryCombo.getFont().deriveFont(Font.PLAIN);
		queryCombo.setFont(font);
		queryCombo.addItem("All E<> queries from verifier");

		procCombo.setFont(font);
		procCombo.addItem("All processes");
		procCombo.addItemListener(new YggdrasilItemListener(this));

		edgeCombo.setFont(font);
		edgeCombo.addItem("All non-covered edges");

		queryOrderCombo.setFont(font);
		queryOrderCombo.setModel(new DefaultComboBoxModel(orderOptions));
		// Default order selections are Breadth for queries, Random for depth and Breadth for
		// edges.
		queryOrderCombo.setSelectedIndex(0);

		depthOrderCombo.setFont(font);
		depthOrderCombo.setModel(new DefaultComboBoxModel(orderOptions));
		depthOrderCombo.setSelectedIndex(2);

		edgeOrderCombo.setFont(font);
		edgeOrderCombo.setModel(new DefaultComboBoxModel( orderOptions));
		edgeOrderCombo.setSelectedIndex(0);

		queryTraceCombo.setFont(font);
		queryTraceCombo.setModel(new DefaultComboBoxModel(traceOptions));
		// Default trace selections are Shortest for queries, Some for depth and Shortest for
		// edges.
		queryTraceCombo.setSelectedIndex(1);

		depthTraceCombo.setFont(font);
		depthTraceCombo.setModel(new DefaultComboBoxModel( traceOptions));
		depthTraceCombo.setSelectedIndex(0);

		edgeTraceCombo.setFont(font);
		edgeTraceCombo.setModel(new DefaultComboBoxModel( traceOptions));
		edgeTraceCombo.setSelectedIndex(1);

		// Initialize trace list
		traces.setFont(font);
		traces.setModel(traceModel);
		// Single selection lets the selection and double-click handlers act on one entry at a
		// time.
		traces.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		traces.addListSelectionListener(new TraceSelectionListener(this));
		traces.addMouseListener(new TraceDoubleClickAdapter(this));

		// The observer is registered before the first fill, and the combos are then populated from
		// the current system.
		this.system.addObserver(new SystemObserver(this));
		this.refreshQueriesAndProcesses();

	}

	/** Refresh all queries and processes */
	private void refreshQueriesAndProcesses() {
		resetCombo(queryCombo, 1);
		resetCombo(edgeCombo, 1);
		resetCombo(procCombo, 1);

		TalvitecSystem s = (TalvitecSystem) system.value;
		// With no system loaded, the combos keep only their "All" entries.
		if (s == null || s.getProcesses() == null) return;
		Iterator processes = s.getProcesses().iterator();
		while (processes.hasNext()) {
			procCombo.addItem(
					((com.talvitec.model.system.Process) processes.next())
					.getName());
		}
		Iterator queries
			= inspector.verifier.getNonEmptyQueries().iterator();
		while (queries.hasNext()) {
			Query q = (Query) queries.next();
			// Only queries whose formula starts with "E<>" are offered. generateForQueries applies
			// the same filter when "All" is chosen.
			if (q.getFormula().startsWith("E<>")) queryCombo.addItem(q);
		}
		Yggdrasil.this.repaint();
	}
	/** Refresh all edges, marking the covered ones */
	private void refreshEdges() {
		int i = procCombo.getSelectedIndex();
		resetCombo(edgeCombo, 1);
		if (i == 0) {
			return;
		}
		TalvitecSystem s = (TalvitecSystem) system.value;
		// The combo's first entry is "All processes", so combo index i is process i - 1.
		com.talvitec.model.system.Process p = s.getProcess(i - 1);
		if (p != null) {
			Iterator edges = p.getEdges().iterator();
			while(edges.hasNext())
			{
				SystemEdge e = (SystemEdge) edges.next();
				// Covered edges get a prefix mark. Items are added in getEdges() order so that the
				// combo index minus one stays a valid edge index.
				if(testGenerator.coverage.isCovered(e))
					edgeCombo.addItem("\u2713 "+e.getEdge().getName());
				else
					edgeCombo.addItem(e.getEdge().getName());
			}
		}
		Yggdrasil.this.repaint();
	}
	/** Reset all traces, test cases and coverage information */
	public void reset()
	{
		covStatistics.setText("");
		traceModel.clear();
		refreshQueriesAndProcesses();
		// Combos are rebuilt before the generator is given the system again. The selected test
		// cases are dropped last.
		testGenerator.setModel(system);
		testCases.clear();
	}
	/** Build the command to verify according to a) the search order b) the trace search policy */
	private String buildOrderAndTraceCommand(int order,int trace) {
		// Order is a 0-based index into orderOptions, while trace is 1-based, so callers pass the
		// trace combo index plus one. These asserts only run when assertions are enabled.
		assert(order >= 0);
		assert(order < orderOptions.length);
		assert(trace > 0);
		assert(trace <= traceOptions.length);
		
		// Both patterns are regular expressions: "." matches the one character after "order " or
		// "trace ", so only single-character values are replaced. For example, "order 0\ntrace
		// 1\n" with order 2 and trace 2 becomes "order 2\ntrace 2\n". The "\n" before "trace"
		// makes it match only at a line start. If a pattern does not match, that line of the
		// verifier options passes through unchanged.
		String command = inspector.verifier.getOptionsString()
		.replaceAll("order .\n", "order " + order + "\n")
		.replaceAll("\ntrace .\n", "\ntrace " + trace + "\n");
		
		return command;
	}

	/** Generate a set of test cases according to a set of selected queries */
	public void generateForQueries(){
		ArrayList candidates = new ArrayList();
		if(queryCombo.getSelectedIndex() == 0)
		{
			Iterator queries
			= inspector.verifier.getNonEmptyQueries().iterator();
			while (queries.hasNext()) {
				Query q = (Query) queries.next();
				if (q.getFormula().startsWith("E<>")) candidates.add(q);
			}
		}
		else
		{
			candidates.add((Query) queryCombo.getSelectedItem());
		}
		String cmd = buildOrderAndTraceCommand(queryOrderCombo.getSelectedIndex(), queryTraceCombo.getSelectedIndex() + 1);
		// This header string goes into the trace list ahead of the results. showCoverage clears
		// the statistics for it, and showTrace ignores it.
		traceModel.addElement("-- Query --");
		ArrayList result = testGenerator.runQueries(candidates, cmd);

		addTestCaseTraces(result);

		// Generation changes coverage, so the edge combo is rebuilt to update the covered marks.
		refreshEdges();
		Yggdrasil.this.repaint();
	}

	/** Generate a set of test cases according to a depth-limit */
	public void generateForDepth()
	{
		int depth;
		try{depth = Integer.parseInt(depthText.getText());
		}catch(NumberFormatException e){depthText.setText(""+20);return;}
		String cmd = buildOrderAndTraceCommand(depthOrderCombo.getSelectedIndex(), depthTraceCombo.getSelectedIndex() + 1);
		traceModel.addElement("-- Depth --");

		ArrayList result = testGenerator.runRandomDepth(depth, cmd);

		addTestCaseTraces(result);

		refreshEdges();
		Yggdrasil.this.repaint();
	}

	/** Generate a set of test cases according to a set of selected edges */
	public void generateForEdges() 
	{
		ArrayList candidates = new ArrayList();
		TalvitecSystem sys = (TalvitecSystem) system.value;
		com.talvitec.model.system.Process currentProc;
		// All Edges
		if ( edgeCombo.getSelectedIndex() == 0) {
			// All Edges from All Processes
			ArrayList processes = new ArrayList();
			if ( procCombo.getSelectedIndex() == 0) {
				// Combo entries after the first map one to one onto system processes, so combo
				// index i is process i - 1.
				for (int i = 1; i < procCombo.getItemCount(); ++i) {
					processes.add(sys.getProcess(i - 1));
				}
			} else {
				processes.add(sys.getProcess(procCombo.getSelectedIndex() - 1));
			}

			Iterator it = processes.iterator();
			while (it.hasNext()) {
				currentProc = (com.talvitec.model.system.Process) it.next();
				// Every edge of each chosen process is handed to runEdgeCovers.
				candidates.addAll(currentProc.getEdges());
			}
		}
		// Single edge
		else {
			currentProc = sys.getProcess(procCombo.getSelectedIndex() - 1);
			// This branch can only be reached with a specific process selected. While process
			// index 0 is selected, refreshEdges leaves only the "All" entry in edgeCombo. The edge
			// index lines up with getEdges() order because refreshEdges fills the combo in that
			// order.
			candidates.add(currentProc.getEdge(edgeCombo.getSelectedIndex() - 1));
		}
		String cmd = buildOrderAndTraceCommand(edgeOrderCombo.getSelectedIndex(), edgeTraceCombo.getSelectedIndex() + 1);
		traceModel.addElement("-- Individual Edges --");
		
		ArrayList result = testGenerator.runEdgeCovers(candidates, cmd);

		addTestCaseTraces(result);
		
		refreshEdges();
		Yggdrasil.this.repaint();
	}

	/** Reset combo box length */
	private static void resetCombo(JComboBox combo, int len) {
		// Item 0, the "All ..." entry, is always kept and everything after it is removed. Nothing
		// happens when the combo holds no more than len items.
		if (len >= combo.getItemCount()) return;
		// Selecting item 0 first means the removals below never remove the selected entry.
		combo.setSelectedIndex(0);
		// Removing from the end keeps the remaining indices stable while the loop runs.
		for (int i = combo.getItemCount() - 1; i > 0; --i) {
			combo.removeItemAt(i);
		}
	}

	@Override
	public final String getTabName() {
		return locale.getString("y_tabname");
	}

	@Override
	public final String getTabTooltip() {
		return locale.getString("y_tabtooltip");
	}

	@Override
	public final Icon getTabIcon() {
		return null;
	}

	private void addTestCaseTraces(ArrayList traces) {
		for (int i = 0; i < traces.size(); i++) {
			TraceCodeGenerator result = (TraceCodeGenerator) traces.get(i);
			// Text-only results are shown only as text and never enter testCases, so they are not
			// saved.
			if (!result.textOnly) {
				traceModel.addElement(result.traceCollector);
				testCases.add(result);
			} else {
				traceModel.addElement(result.fallbackText);
			}
		}
	}

	public static void updateEdges(Yggdrasil yggdrasil) {
		yggdrasil.refreshEdges();
	}

	/** Show the coverage statistics belonging to the trace list entry at the given index */
	public static void showCoverage(Yggdrasil yggdrasil, int index) {
		Object o = yggdrasil.traceModel.get(index);
		if (o instanceof TraceCollector) {
			TraceCollector collector = (TraceCollector) o;
			yggdrasil.covStatistics.setText(collector.coverage.getStatistics());
			return;
		}
		if (o instanceof String) {
			String s = (String) o;
			// A "Total Coverage: " line shows the generator's overall statistics. Other strings
			// clear the area.
			if (!s.startsWith("Total Coverage: ")) {
				yggdrasil.covStatistics.setText("");
				return;
			}
			yggdrasil.covStatistics.setText(yggdrasil.testGenerator.coverage.getStatistics());
		} else {
			yggdrasil.covStatistics.setText("");
		}
	}

	/** Load the trace at the given index of the trace list into the simulator */
	public static void showTrace(Yggdrasil yggdrasil, int index) {
		Object o = yggdrasil.traceModel.get(index);
		if (o instanceof TraceCollector) {
			TraceCollector collector = (TraceCollector) o;
			// Only TraceCollector entries hold a trace. Header and text rows do nothing here.
			yggdrasil.simulator.setTrace(collector.transitions, collector.traceIndex);
			yggdrasil.inspector.showTab(yggdrasil.simulator);
		}
	}

	public static void resetAll(Yggdrasil yggdrasil) {
		yggdrasil.reset();
	}

	public static void addQueries(Yggdrasil yggdrasil) {
		yggdrasil.generateForQueries();
	}

	public static void addDepth(Yggdrasil yggdrasil) {
		yggdrasil.generateForDepth();
	}

	public static void addEdges(Yggdrasil yggdrasil) {
		yggdrasil.generateForEdges();
	}

	/** Let the user choose the directory to save test cases into; null if cancelled */
	public static File chooseSaveDirectory(Yggdrasil yggdrasil) {
		// The document's "#file" property is used when present, otherwise the default directory.
		File file = (File) ((Document) yggdrasil.document.value).getPropertyValue("#file");
		if (file == null) {
			file = Main.getWorkingDirectory();
		}
		JFileChooser chooser = new JFileChooser(file.getAbsolutePath());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setSelectedFile(file);
		chooser.setName("testcases");
		// Start in the nearest existing directory
		while (!file.exists()) {
			file = file.getParentFile();
		}
		chooser.setCurrentDirectory(file);
		if (chooser.showSaveDialog(yggdrasil) == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile();
		}
		return null;
	}

	public static ArrayList getTestCases(Yggdrasil yggdrasil) {
		// This returns the live list, so changes made by callers affect what this panel saves.
		return yggdrasil.testCases;
	}

	public static TraceVerifier getTestGenerator(Yggdrasil yggdrasil) {
		return yggdrasil.testGenerator;
	}

	public static JTextArea getCovStatistics(Yggdrasil yggdrasil) {
		return yggdrasil.covStatistics;
	}

	public static SystemInspector getInspector(Yggdrasil yggdrasil) {
		return yggdrasil.inspector;
	}

	/** The check boxes for query, depth-limit and edge-cover generation; false where absent */
	public static boolean[] getPhases(Yggdrasil yggdrasil) {
		JCheckBox[] boxes = { yggdrasil.doQuery, yggdrasil.doDepth, yggdrasil.doSingle };
		boolean[] phases = new boolean[boxes.length];
		for (int i = 0; i < boxes.length; i++) phases[i] = boxes[i] != null && boxes[i].isSelected();
		return phases;
	}
}
