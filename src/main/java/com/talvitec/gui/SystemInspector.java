/*
 * Builds the main window: five tabs sharing one engine, one option set and two observable holders,
 * the document and its compiled system, plus menus whose actions forward to the current tab.
 * openDocument drives the flow: read the file, publish the document, compile it through getSystem
 * (which also lists the problems), publish the system, then tell each tab a document was opened.
 * Tab switches deactivate the old tab before activating the new one, and undo, redo and the view
 * actions act on whichever tab is current.
 */
package com.talvitec.gui;

import app.simulator.AbstractSimulator;
import app.simulator.CheckListDialog;
import app.simulator.OptionSet;
import app.simulator.OslcBackend;
import app.simulator.SystemHolder;
import app.simulator.TabPanel;

import com.talvitec.engine.Engine;
import com.talvitec.engine.EngineException;
import com.talvitec.engine.Problem;
import com.talvitec.gui.simulator.concrete.ConcreteSimulator;
import com.talvitec.gui.simulator.symbolic.SymbolicSimulator;
import com.talvitec.gui.verifier.Verifier;
import com.talvitec.gui.yggdrasil.Yggdrasil;
import com.talvitec.model.core2.CommandManager;
import com.talvitec.model.core2.Document;
import com.talvitec.model.io2.DocumentReader;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The main window: the menus and the tabs Editor, Simulator, Concrete Simulator, Verifier and
 * Yggdrasil. Owns the current document and system; it is the only writer of both holders.
 */
public class SystemInspector extends JFrame {

	private static final ResourceBundle locale = ResourceBundle.getBundle("locale.Inspector");

	public EditorPanel editor;
	public SymbolicSimulator simulator;
	public ConcreteSimulator concreteSimulator;
	public Verifier verifier;
	public Yggdrasil yggdrasil;

	public final Engine engine = new Engine();
	/** The current TalvitecSystem (null when the model does not compile). */
	public final SystemHolder system = new SystemHolder();
	/** The current core2.Document. */
	public final SystemHolder document = new SystemHolder();
	/**
	 * Holds "order" and "trace" as index strings, which the Options menu radio items set; the
	 * verifier listens to it.
	 */
	public final OptionSet options = new OptionSet();
	public OslcBackend oslcBacked = new OslcBackend();

	public final Action viewProcessesAction = action("m_viewProcesses", e -> chooseVisibleProcesses());
	public final Action viewVariablesAction = action("m_viewVariables", e -> {
		AbstractSimulator sim = getSelectedSimulator();
		if (sim != null)
			sim.chooseVisibleVariables();
	});
	/**
	 * Always forwards to the symbolic simulator's own action, whichever tab is selected, unlike
	 * the variables action, which targets the current simulator tab.
	 */
	public final Action viewFullDBMAction = action("m_viewFullDBM", e -> simulator.viewFullDBMAction.actionPerformed(e));
	public final JCheckBoxMenuItem markVisited = new JCheckBoxMenuItem(locale.getString("m_markVisited"));

	private final JTabbedPane tabs = new JTabbedPane();
	private TabPanel current;
	private final JFileChooser modelChooser = new JFileChooser();

	public SystemInspector() {
		super("Talvitec");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Both options start at "0" before createMenuBar runs below, so the first radio item of
		// each submenu shows as selected.
		options.setValue("order", "0");
		options.setValue("trace", "0");
		viewProcessesAction.setEnabled(false);
		viewVariablesAction.setEnabled(false);
		viewFullDBMAction.setEnabled(false);
		markVisited.setEnabled(false);
		// The click is passed on, with its event, to the symbolic simulator's mark-visited action.
		markVisited.addActionListener(e -> simulator.markVisitedAction.actionPerformed(e));

		// The tabs are built after the holders exist, because they receive the holders at
		// construction. The verifier gets the option set both as a field and as a registered
		// listener.
		editor = new EditorPanel();
		simulator = new SymbolicSimulator(this, system);
		concreteSimulator = new ConcreteSimulator(this, system);
		verifier = new Verifier(this, document);
		verifier.options = options;
		options.addOptionsListener(verifier);
		yggdrasil = new Yggdrasil(this, document, system, simulator);
		// onDocumentOpened later walks the tabs by this index order.
		for (TabPanel tab : new TabPanel[] { editor, simulator, concreteSimulator, verifier, yggdrasil })
			tabs.addTab(tab.getTabName(), tab.getTabIcon(), tab, tab.getTabTooltip());
		// The tabbed pane selects the first tab added, so current starts as the editor to match
		// it.
		current = editor;
		tabs.addChangeListener(e -> {
			TabPanel next = (TabPanel) tabs.getSelectedComponent();
			// Reselecting the same tab is ignored, so a tab is not deactivated and reactivated.
			if (next == current)
				return;
			current.deactivate();
			current = next;
			next.activate();
		});
		getContentPane().add(tabs);
		setJMenuBar(createMenuBar());
		modelChooser.setFileFilter(new FileNameExtensionFilter(locale.getString("m_modelFiles"), "xml"));
		Dimension screen = getToolkit().getScreenSize();
		// The size grows with the font scale but is clipped to the screen. With scale 1.5 on a
		// 1366x768 screen, 1500x1080 becomes 1366x768.
		setSize(Math.min(screen.width, (int) (1000 * Main.mainOptions.fontScale)),
				Math.min(screen.height, (int) (720 * Main.mainOptions.fontScale)));
		setLocationByPlatform(true);
	}

	/**
	 * Wraps a listener in a Swing action named by the localized text for key. It backs the menu
	 * items and the public view actions.
	 */
	private static Action action(String key, ActionListener listener) {
		return new AbstractAction(locale.getString(key)) {
			public void actionPerformed(ActionEvent e) {
				listener.actionPerformed(e);
			}
		};
	}

	private JMenuBar createMenuBar() {
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu(locale.getString("m_file"));
		file.add(action("m_open", e -> {
			// The chooser opens in the working directory, which openDocument moves to the folder
			// of each file it reads.
			modelChooser.setCurrentDirectory(Main.getWorkingDirectory());
			if (modelChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				openDocument(modelChooser.getSelectedFile());
		})).setAccelerator(KeyStroke.getKeyStroke("control O"));
		file.addSeparator();
		// Exit posts a window-closing event, so it takes the same path as the window's close
		// button and EXIT_ON_CLOSE.
		file.add(action("m_exit", e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING))));
		bar.add(file);

		JMenu edit = new JMenu(locale.getString("m_edit"));
		edit.add(action("m_undo", e -> {
			// Undo and redo act on the current tab's command manager. When the tab gives null, the
			// item does nothing.
			CommandManager m = getCommandManager();
			if (m != null)
				m.undo();
		})).setAccelerator(KeyStroke.getKeyStroke("control Z"));
		edit.add(action("m_redo", e -> {
			CommandManager m = getCommandManager();
			if (m != null)
				m.redo();
		})).setAccelerator(KeyStroke.getKeyStroke("control Y"));
		bar.add(edit);

		JMenu view = new JMenu(locale.getString("m_view"));
		view.add(viewProcessesAction);
		view.add(viewVariablesAction);
		view.add(new JCheckBoxMenuItem(viewFullDBMAction));
		view.add(markVisited);
		bar.add(view);

		JMenu opts = new JMenu(locale.getString("m_options"));
		JMenu order = new JMenu(locale.getString("m_searchOrder"));
		// Order values: "0" breadth, "1" depth, "2" random. Trace values run from "0" none to "3"
		// fastest.
		addChoices(order, "order", "m_breadth", "m_depth", "m_random");
		opts.add(order);
		JMenu trace = new JMenu(locale.getString("m_trace"));
		addChoices(trace, "trace", "m_traceNone", "m_traceSome", "m_traceShortest", "m_traceFastest");
		opts.add(trace);
		bar.add(opts);

		JMenu oslc = new JMenu(locale.getString("m_oslc"));
		oslc.add(action("m_oslcSetup", e -> OslcBackend.setup(this)));
		bar.add(oslc);
		return bar;
	}

	/** Radio items for the option name; the item at index i sets the value i. */
	private void addChoices(JMenu menu, String name, String... keys) {
		ButtonGroup group = new ButtonGroup();
		// Item i sets the value String.valueOf(i) and is preselected when that equals the current
		// value. With "trace" at "0", the none item starts selected.
		for (int i = 0; i < keys.length; i++) {
			final String value = String.valueOf(i);
			AbstractButton item = menu.add(new JRadioButtonMenuItem(action(keys[i], e -> options.setValue(name, value))));
			item.setSelected(value.equals(options.getValue(name)));
			group.add(item);
		}
	}

	private CommandManager getCommandManager() {
		// The tab may return null; the undo and redo actions check for that.
		return current.getCommandManager2();
	}

	private AbstractSimulator getSelectedSimulator() {
		return current instanceof AbstractSimulator ? (AbstractSimulator) current : null;
	}

	private void chooseVisibleProcesses() {
		AbstractSimulator sim = getSelectedSimulator();
		// system.value is null when the model did not compile, and then no dialog opens.
		TalvitecSystem s = (TalvitecSystem) system.value;
		if (sim == null || s == null)
			return;
		boolean[] visible = sim.getVisibleProcesses();
		String[] names = new String[s.getNoOfProcesses()];
		// A simulator with no visibility array, or one sized for a different process count, is
		// left untouched.
		if (visible == null || visible.length != names.length)
			return;
		for (int i = 0; i < names.length; i++)
			names[i] = s.getProcess(i).getName();
		// The array goes back to the simulator only when show returns true.
		if (CheckListDialog.show(this, locale.getString("m_visibleProcesses"), names, visible))
			sim.setVisibleProcesses(visible);
	}

	/**
	 * Compiles the document with the engine (which makes the result its current system) and
	 * lists the problems in the Editor tab. Null when the engine gives no system.
	 */
	public TalvitecSystem getSystem(Document doc) {
		// An EngineException becomes a single error row with an empty path, so the editor still
		// shows why s stays null.
		ArrayList<Problem> problems = new ArrayList<Problem>();
		TalvitecSystem s = null;
		try {
			s = engine.getSystem(doc, problems);
		} catch (EngineException e) {
			problems.add(new Problem("error", "", e.getMessage()));
		}
		// Problems are listed on success too, which clears rows left from the previous model.
		editor.showProblems(problems);
		return s;
	}

	/** Makes s the current system and notifies the observers of the system holder. */
	public void setSystem(TalvitecSystem s) {
		// Setting the same system again notifies no one.
		if (s == system.value)
			return;
		system.value = s;
		system.setChanged();
		system.notifyObservers();
	}

	/** Reads the model file, compiles it and hands it to every tab. */
	public void openDocument(File file) {
		Document doc;
		try {
			// Any failure, not only IOException, is shown in a dialog and keeps the previous
			// document, system, title and directory.
			doc = DocumentReader.read(file);
		} catch (Exception e) {
			Main.infoError.show(locale.getString("m_openError") + " " + file.getName() + ":\n" + e.getMessage());
			return;
		}
		Main.mainOptions.currentDir = file.getAbsoluteFile().getParent();
		setTitle("Talvitec - " + file.getName());
		// Document observers are notified before compilation, so at that moment system still holds
		// the previous model's value.
		document.value = doc;
		document.setChanged();
		document.notifyObservers();
		TalvitecSystem s = getSystem(doc);
		// A null result is published as well and replaces any previous system.
		setSystem(s);
		for (int i = 0; i < tabs.getTabCount(); i++)
			((TabPanel) tabs.getComponentAt(i)).onDocumentOpened();
		// The editor tab is brought forward when compilation gave no system or listed an error
		// row.
		if (s == null || editor.hasErrors())
			showTab(editor);
	}

	public void showTab(TabPanel tab) {
		tabs.setSelectedComponent(tab);
	}
}
