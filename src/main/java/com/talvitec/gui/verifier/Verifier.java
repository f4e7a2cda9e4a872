/*
 * Edits the list of verification queries attached to the current document as a Swing tab panel.
 * Selecting a row in the query list feeds the query editor, and edits reported back by each query
 * are recorded as undoable commands in the query list's command manager. When the document holder
 * changes, onDocumentChanged rebinds the panel to the new document's query list, registers it as a
 * listener on the list and its queries, and makes sure at least one query exists. Queries are
 * imported from and exported to ".q" files that sit next to the document file. A status list
 * collects messages appended while checking.
 */
package com.talvitec.gui.verifier;

import com.talvitec.engine.QueryResult;
import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.AppendQueriesCommand;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.CommandManager;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Query;
import com.talvitec.model.core2.QueryList;
import com.talvitec.model.core2.QueryListListener;
import com.talvitec.model.core2.QueryListener;
import com.talvitec.model.core2.SetQueryCommand;
import com.talvitec.model.io2.QueryListStreamWriter;
import com.talvitec.model.io2.QueryListURLReader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import app.simulator.TabPanel;
import app.simulator.XmlViewLoader;
import app.simulator.OptionsEvent;
import app.simulator.OptionsListener;
import app.simulator.OptionSet;
import app.simulator.CheckQueryAction;
import app.simulator.ToggleCommentsAction;
import app.simulator.ImportQueriesAction;
import app.simulator.QueryListEditCommand;
import app.simulator.DocumentObserver;
import app.simulator.QueryPopupListener;
import app.simulator.QueryCellRenderer;
import app.simulator.StatusCellRenderer;
import app.simulator.QueryListModel;
import app.simulator.NewQueriesAction;
import app.simulator.ExportQueriesAction;
import app.simulator.PlotsAction;
import app.simulator.NewQueryAction;
import app.simulator.DeleteQueryAction;
import app.simulator.SystemHolder;
import app.simulator.FileDialogHandler;

/**
 * Listens to the query list, to each query in it, to row selection in the query list and to option
 * changes.
 */
public class Verifier extends TabPanel implements QueryListListener, QueryListener,
        ListSelectionListener, OptionsListener {

    /**
     * Supplies every user-visible string of this panel, looked up by keys such as "v_tabname".
     */
    private final static ResourceBundle locale = ResourceBundle.getBundle("locale.Verifier");
    public static final String SELECT = "com/talvitec/resource/images/selectedQuery.gif";
    public static final String OKAY = "com/talvitec/resource/images/queryOkay.gif";
    public static final String NOT_OKAY = "com/talvitec/resource/images/queryNotOkay.gif";
    public static final String UNKNOWN = "com/talvitec/resource/images/queryUnknown.gif";
    public static final String MAYBE_OKAY = "com/talvitec/resource/images/queryMaybeOkay.gif";
    public static final String MAYBE_NOT_OKAY = "com/talvitec/resource/images/queryMaybeNotOkay.gif";
    private JList queryJList;
    private QueryList queryList;
    private JButton toggle;
    /**
     * Read and written only through the static accessors, so that actions outside this class can
     * flip it.
     */
    private boolean queryVisible = true;
    private QueryEditor queryEditor;
    private JList statusList;
    /**
     * Its value is null while no document is open; every read other than getCommandManager2 and
     * onDocumentChanged casts it to Document without a null check.
     */
    private final SystemHolder currentDocument;
    private final DefaultListModel statusModel = new DefaultListModel();
    private final FileDialogHandler qFile;
    public final SystemInspector inspector;
    public OptionSet options;
    /**
     * Holds the most recently read import, whose queries are appended to queryList.
     */
    private QueryList importQueryModel;
    /**
     * Cleared whenever the document changes, so a verification never outlives the document it ran
     * on.
     */
    public Verification verification = null;

    /**
     * The actions are field initializers, so they exist before the constructor body runs and
     * before the XML view is loaded.
     */
    public AbstractAction newQueriesAction = new NewQueriesAction(this);
    public AbstractAction exportQueriesAction = new ExportQueriesAction(this);
    public AbstractAction plotsAction = new PlotsAction(this);
    public AbstractAction newQueryAction = new NewQueryAction(this);
    public AbstractAction deleteQueryAction = new DeleteQueryAction(this);
    public AbstractAction checkQueryAction = new CheckQueryAction(this);
    public AbstractAction toggleCommentsAction = new ToggleCommentsAction(this);
    public AbstractAction importQueriesAction = new ImportQueriesAction(this);
    private final QueryPopupListener popup = new QueryPopupListener(this);

    /**
     * Returns null when no document is open instead of failing on the cast.
     */
    @Override
    public final CommandManager getCommandManager2() {
        if (this.currentDocument.value == null) {
            return null;
        }
        return ((Document) this.currentDocument.value).getQueryList().getCommandManager();
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        // getSelectedIndex gives the lowest selected row when several are selected, so the editor
        // shows the first of them; -1 means nothing is selected.
        final int id = this.queryJList.getSelectedIndex();
        if (id != -1) {
            this.queryEditor.setQuery(this.queryList.get(id));
        } else {
            this.queryEditor.setQuery(null);
        }
    }

    /**
     * queryJList and statusList are not assigned in this class, yet they are used right after
     * loader.insert, so the view must set them by then.
     */
    public Verifier(final SystemInspector _inspector, final SystemHolder _currentDocument) {
        this.inspector = _inspector;
        this.currentDocument = _currentDocument;
        this.currentDocument.addObserver(new DocumentObserver(this));
        this.qFile = new FileDialogHandler(_inspector);
        // Registers the ".q" extension that the import and export dialogs use.
        this.qFile.addFileType("q", locale.getString("v_queriesFile"), true);
        final XmlViewLoader loader = new XmlViewLoader(this);
        loader.insert("xml/Verifier.xml", this);
        this.queryJList.setCellRenderer(new QueryCellRenderer(this));
        this.queryJList.addListSelectionListener(this);
        this.queryJList.setSelectedIndex(0);
        this.queryJList.addMouseListener(this.popup);
        this.statusList.setModel(this.statusModel);
        this.statusList.setBackground(this.getBackground());
        this.statusList.setCellRenderer(new StatusCellRenderer(this));
    }

    @Override
    public final String getTabName() {
        return locale.getString("v_tabname");
    }

    @Override
    public final String getTabTooltip() {
        return locale.getString("v_tabtooltip");
    }

    @Override
    public final Icon getTabIcon() {
        return null;
    }

    private File getDocumentFile() {
        return (File) ((Document) this.currentDocument.value).getPropertyValue("#file");
    }

    private String getDocumentName() {
        return (String) ((Document) this.currentDocument.value).getPropertyValue("#name");
    }

    /**
     * Shows an open dialog starting at the given file and loads the chosen file, if any.
     */
    private void importQueries(final File file) {
        try {
            this.qFile.setFile(file);
            if (this.qFile.showOpenDialog(locale.getString("v_importQueries"))) {
                // A blank list is emptied first, so the imported queries replace it instead of
                // being appended after it.
                if (this.queryList.isBlank()) {
                    this.queryList.removeAll();
                }
                // A file URL with no host is built from the chosen path, so the file is read
                // through the same URL reader as remote sources.
                this.loadQueries(new URL("file", null, this.qFile.getPath()));
            }
        } catch (Throwable undeclared) {
            // Rethrows the checked MalformedURLException from the URL constructor without
            // declaring it.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Reads the list and attaches this panel to each imported query before appending them, so that
     * edits to them are reported. The append is a single command, so one undo removes the whole
     * import. The finally block records the source even when the read fails.
     */
    public final void loadQueries(final URL url) {
        try {
            try {
                this.importQueryModel = new QueryListURLReader(url).read();
                this.addQueryListeners(this.importQueryModel);
                this.queryList.getCommandManager().execute(new AppendQueriesCommand(this.queryList, this.importQueryModel));
            } catch (IOException ex) {
                // A failed read clears the whole list, including queries that were there before
                // the import, as one step that can be undone.
                QueryListEditCommand.record(this.queryList, this.queryList::removeAll);
                Main.infoError.show(locale.getString("v_errorLoadingQuery") + " " + ex.getMessage());
            } finally {
                // Remember where the queries came from, using the "name=" parameter for non-file URLs
                final File f = new File(url.getPath());
                // A file URL sets the dialog to that file directly; other URLs only give a name
                // that is placed in the working directory.
                if ("file".equals(url.getProtocol())) {
                    this.qFile.setFile(f);
                } else {
                    String name = f.getName();
                    final String refStr;
                    if ((refStr = url.getQuery()) != null) {
                        for (final String part : refStr.split("&")) {
                            final int index;
                            // Any part containing "name=" overrides the default, and the last such
                            // part wins. For example, the query "id=3&name=my%20model.q" gives "my
                            // model.q", which becomes working directory/"my model.q".
                            if ((index = part.indexOf("name=")) >= 0) {
                                name = URLDecoder.decode(part.substring(index + 5), "UTF-8");
                            }
                        }
                    }
                    // The ".q" suffix is stripped because openNamedQuery appends it again.
                    if (name.endsWith(".q")) {
                        this.openNamedQuery(name.substring(0, name.lastIndexOf('.')));
                    } else {
                        this.openNamedQuery(name);
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public final int getDefaultHeight() {
        return 400;
    }

    @Override
    public final void onOptionsChanged(final OptionsEvent ce) {
        final ListSelectionModel selectionModel = this.queryJList.getSelectionModel();
        // Only a single query may be selected while traces are requested
        selectionModel.setSelectionMode(!ce.options.getValue("trace").equals("0")
                ? ListSelectionModel.SINGLE_SELECTION : ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }

    public final String getOptionsString() {
        return options.asString();
    }

    /**
     * Does nothing before a document has been bound; otherwise each query gets a fresh
     * QueryResult.
     */
    public final void clearResults() {
        if (this.queryList != null) {
            for (final Query q : this.queryList) {
                q.setResult(new QueryResult());
            }
        }
    }

    /**
     * Must run for every query that enters the list, or its edits never reach queryChanged.
     */
    private void addQueryListeners(final QueryList list) {
        for (final Query q : list) {
            q.addQueryListener(this);
        }
    }

    /**
     * Suggests the ".q" file derived from the document. flush and close sit in nested finally
     * blocks, so the stream is closed even if writing or flushing throws.
     */
    public final void exportQueries() {
        this.qFile.setFile(this.getQueryFile());
        if (this.qFile.showSaveDialog(locale.getString("v_exportQueries"), "q")) {
            try {
                final OutputStream os = this.qFile.openOutputStream();
                try {
                    new QueryListStreamWriter(os).write(this.queryList);
                } finally {
                    try {
                        os.flush();
                    } finally {
                        os.close();
                    }
                }
            } catch (IOException ex) {
                // Any IOException, from opening, writing or closing, only shows an error message.
                Main.infoError.show(locale.getString("v_errorSavingProperties"));
            }
        }
    }

    /**
     * For an unsaved document, with no "#file", the document name is placed in the current
     * directory. A dot at index 0 or 1 is kept, so "/m/model.xml" gives "/m/model.q", ".hidden"
     * gives ".hidden.q" and "a.xml" gives "a.xml.q".
     */
    public final File getQueryFile() {
        File documentFile;
        if ((documentFile = this.getDocumentFile()) == null) {
            documentFile = new File(Main.mainOptions.currentDir, this.getDocumentName());
        }
        String name = documentFile.getName();
        final int lastIndex;
        if ((lastIndex = name.lastIndexOf('.')) > 1) {
            name = name.substring(0, lastIndex);
        }
        return new File(documentFile.getAbsoluteFile().getParentFile(), name + ".q");
    }

    /**
     * Only sets the default file of the dialog and reads nothing.
     */
    private void openNamedQuery(final String name) {
        this.qFile.setFile(new File(Main.getWorkingDirectory(), name + ".q"));
    }

    /**
     * Scrolls so that the newly added last message is visible.
     */
    public final void appendStatus(final String s) {
        this.statusModel.addElement(s);
        this.statusList.ensureIndexIsVisible(this.statusModel.size() - 1);
    }

    /**
     * Returns the selected queries in increasing row order, leaving out those whose formula is
     * empty or only whitespace.
     */
    public ArrayList getSelectedQueries() {
        final ArrayList<Query> list = new ArrayList<>();
        for (final int n : this.queryJList.getSelectedIndices()) {
            final Query query;
            if ((query = this.queryList.get(n)).getFormula().trim().length() > 0) {
                list.add(query);
            }
        }
        return list;
    }

    /**
     * Applies the same blank-formula filter as getSelectedQueries, but to the whole list.
     */
    public final ArrayList getNonEmptyQueries() {
        final ArrayList<Query> list = new ArrayList<>();
        for (final Query query : this.queryList) {
            if (query.getFormula().trim().length() > 0) {
                list.add(query);
            }
        }
        return list;
    }

    private void confirmImport(final File file) throws IOException {
        final Object[] options = {
            locale.getString("v_importQuery"),
            locale.getString("v_cancel")
        };
        // Only the first button, "import", acts, while cancel or closing the dialog does nothing.
        switch (JOptionPane.showOptionDialog(this, locale.getString("v_importQueries_message"), locale.getString("v_queriesFile"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null)) {
            case JOptionPane.YES_OPTION: {
                this.importQueries(file);
                break;
            }
        }
    }

    /**
     * Any change makes the stored result stale, so it is reset, and the row is selected and
     * repainted.
     */
    @Override
    public void queryChanged(final Query query, final boolean external) {
        query.setResult(new QueryResult());
        final int index = this.queryList.indexOf(query);
        this.queryJList.setSelectedIndex(index);
        ((QueryListModel) this.queryJList.getModel()).fireQueryChanged(index);
        // External changes only resynchronize the editor's texts and record no command.
        if (external) {
            this.queryEditor.captureTexts();
            return;
        }
        // instanceof is false for a null last command, so an empty history always leads to a new
        // command.
        final Command lastCommand = this.queryList.getCommandManager().getLastCommand();
        // Consecutive edits to the same query merge into the last SetQueryCommand, so one undo
        // reverts the whole run. The textChanged flag forces a new command instead.
        if (!this.queryEditor.textChanged && lastCommand instanceof SetQueryCommand && ((SetQueryCommand) lastCommand).getQueryProperty() == query) {
            ((SetQueryCommand) lastCommand).setText(query.getFormula(), query.getComment());
        } else {
            // The new command gets the editor's captured texts and the query's current formula and
            // comment. Clearing the flag lets the following edits merge into this command.
            this.queryList.getCommandManager().execute(new SetQueryCommand(query, this.queryEditor.formulaText, this.queryEditor.commentText, query.getFormula(), query.getComment()));
            this.queryEditor.textChanged = false;
        }
    }

    @Override
    public void queryAdded(final Query query, final int n) {
        // A multiple selection collapses onto the added row, while a single selection or no
        // selection is left as it is.
        if (this.queryJList.getSelectedIndices().length > 1) {
            this.queryJList.setSelectedIndex(n);
        }
    }

    @Override
    public void queryRemoved(final Query query, final int n) {
    }

    /**
     * Adds the new query at the top with its listener attached and selects it, so the editor shows
     * it at once.
     */
    private void addNewQuery() {
        final Query query = new Query();
        this.queryList.insert(query, 0);
        query.addQueryListener(this);
        this.queryJList.setSelectedIndex(0);
    }

    /**
     * A blank list with an existing ".q" file next to the document offers an import first. Then,
     * if the list is still empty, a query is added, so at least one query remains.
     */
    public final void initQueries() {
        try {
            if (this.queryList.isBlank()) {
                final File queryFile;
                if ((queryFile = this.getQueryFile()).exists()) {
                    this.confirmImport(queryFile);
                }
            }
            // An IOException is ignored, and the empty-list check is then skipped.
            if (this.queryList.isEmpty()) {
                this.addNewQuery();
            }
        } catch (IOException ex) {
        }
    }

    @Override
    public final void onDocumentOpened() {
        this.initQueries();
    }

    /**
     * These static accessors give the action classes access to private state and behaviour.
     */
    public static SystemInspector getInspector(final Verifier v) {
        return v.inspector;
    }

    public static FileDialogHandler getQFile(final Verifier v) {
        return v.qFile;
    }

    public static QueryList getQueryList2(final Verifier v) {
        return v.queryList;
    }

    public static void addQuery(final Verifier v) {
        v.addNewQuery();
    }

    public static JList getQueryJList(final Verifier v) {
        return v.queryJList;
    }

    public static boolean setQueryVisible(final Verifier v, final boolean b) {
        return v.queryVisible = b;
    }

    public static boolean isQueryVisible(final Verifier v) {
        return v.queryVisible;
    }

    public static ResourceBundle getResourceBundle() {
        return Verifier.locale;
    }

    public static JButton getToggle(final Verifier v) {
        return v.toggle;
    }

    public static void importQueriesFrom(final Verifier v, final File file) {
        v.importQueries(file);
    }

    /**
     * The dialog and the verification are reset even when no document is open, but then queryList
     * and the list model stay as they were.
     */
    public static void onDocumentChanged(final Verifier v) {
        v.qFile.reset();
        v.verification = null;
        if (v.currentDocument.value == null) {
            return;
        }
        v.queryList = ((Document) v.currentDocument.value).getQueryList();
        v.queryList.addQueryListListener(v);
        // The model is set before addNewQuery, so the inserted query appears in the view.
        v.queryJList.setModel(new QueryListModel(v.queryList));
        if (v.queryList.isEmpty()) {
            v.addNewQuery();
        }
        v.addQueryListeners(v.queryList);
        v.queryJList.setSelectedIndex(0);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked at run time because of erasure, so the original throwable
        // propagates unchanged. The return type lets callers write "throw sneakyThrow(x)" to end
        // their control flow.
        throw (T) thrown;
    }
}
