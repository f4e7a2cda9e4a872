/*
 * Drives the verifier panel of a visible main window through its own actions, the way a user does,
 * and checks the query list, the status list and the dialogs. Each test fills the model text with
 * its queries and writes it to a per-test temporary folder. It then opens the file in a new
 * inspector and reads the verifier and its query list from it. Swing work runs on the event thread
 * through edt(). Actions that open a modal dialog are posted with invokeLater, so the test thread
 * stays free to find and answer that dialog. tearDown disposes every window, so dialog() never
 * finds a window left over from an earlier test.
 */
package com.talvitec.gui.verifier;

import static org.junit.Assert.*;

import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.QueryList;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The verifier's jobs, run through the main window as a user runs them (needs a display). */
public class VerifierTest {

    /**
     * Format string whose single %s takes the query elements. P can move from A to B once c is
     * between 2 and 5, sending on a and setting x to 1, and Q moves from C to D on the same sync,
     * so E<> P1.B holds and A[] x == 0 fails.
     */
    private static final String MODEL = "<nta><declaration>int x = 0; clock c; chan a;</declaration>"
            + "<template name='P'><location id='p0' name='A' x='0' y='0' invariant='c &lt;= 5'/>"
            + "<location id='p1' name='B' x='90' y='0'/><init ref='p0'/><transition source='p0' target='p1'"
            + " guard='c &gt;= 2' synchronisation='a!' assignment='x = x + 1, c = 0'/></template>"
            + "<template name='Q'><location id='q0' name='C' x='0' y='0'/><location id='q1' name='D' x='90' y='0'/>"
            + "<init ref='q0'/><transition source='q0' target='q1' synchronisation='a?'/></template>"
            + "<system>P1 = P(); Q1 = Q(); system P1, Q1;</system><queries>%s</queries></nta>";
    /**
     * Tests replace this before open(), for example with counting(...), and open() formats
     * whatever it holds.
     */
    private String model = MODEL;
    private File dir;
    private SystemInspector si;
    private Verifier v;
    private QueryList list;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("vf").toFile();
    }

    @After
    public void tearDown() throws Exception {
        // Disposing on the event thread also closes dialogs that are still showing, which dialog()
        // would otherwise find in the next test.
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** Opens a model holding the queries (formula, comment pairs). */
    private void open(String... q) throws Exception {
        // Arguments come in formula and comment pairs, so an odd count makes q[i + 1] throw.
        String s = "";
        for (int i = 0; i < q.length; i += 2) {
            // Only the formula has & and < escaped, which keeps formulas like c <= 5 well formed
            // inside the attribute; comments are inserted as they are.
            s += "<query formula='" + q[i].replace("&", "&amp;").replace("<", "&lt;") + "' comment='" + q[i + 1] + "'/>";
        }
        File m = new File(dir, "model.xml");
        Files.write(m.toPath(), String.format(model, s).getBytes("UTF-8"));
        edt(() -> {
            si = new SystemInspector();
            si.setVisible(true);
        });
        // Posted rather than waited for, because opening may show a modal offer to import queries,
        // as in exportsAndImportsQueries.
        EventQueue.invokeLater(() -> si.openDocument(m));
        // The empty task runs only after openDocument has returned or has started a modal dialog,
        // which keeps dispatching events; either way the verifier is set up before it is read.
        edt(() -> {
        });
        v = si.verifier;
        list = Verifier.getQueryList2(v);
    }

    private static void edt(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /**
     * Depth-first, pre-order search; returns the first match or null.
     */
    private static <T> T find(Component c, Class<T> type) {
        ArrayList<T> l = new ArrayList<>();
        all(c, type, l);
        return l.isEmpty() ? null : l.get(0);
    }

    private static <T> void all(Component c, Class<T> type, ArrayList<T> out) {
        if (type.isInstance(c)) {
            out.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component k : ((Container) c).getComponents()) {
                all(k, type, out);
            }
        }
    }

    /**
     * Polls every 100 ms, 100 times, so it waits about ten seconds for a showing dialog that
     * passes the test before failing.
     */
    private static JDialog dialog(Predicate<JDialog> p) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && p.test((JDialog) w)) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    /** Picks the file in the file dialog that is up. */
    private static void choose(File f) throws Exception {
        // Waits for whichever showing dialog holds a file chooser, then approves the file on the
        // event thread.
        JFileChooser fc = find(dialog(d -> find(d, JFileChooser.class) != null), JFileChooser.class);
        edt(() -> {
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
        // Lets the action that the approval started finish before the test reads its effects.
        edt(() -> {
        });
    }

    /** Answers the message or option dialog that is up; returns its message. */
    private static String answer(Object value) throws Exception {
        // Skips the Verification progress dialog, which also holds an option pane. Setting the
        // value closes the pane's dialog, and the message is read afterwards.
        JOptionPane p = find(dialog(d -> find(d, JOptionPane.class) != null && !d.getTitle().equals("Verification")), JOptionPane.class);
        edt(() -> p.setValue(value));
        return String.valueOf(p.getMessage());
    }

    /**
     * Selects rows from..to inclusive and runs the check in the same event-thread task, so the
     * action sees that selection.
     */
    private void check(int from, int to) throws Exception {
        edt(() -> {
            Verifier.getQueryJList(v).setSelectionInterval(from, to);
            v.checkQueryAction.actionPerformed(null);
        });
    }

    /**
     * The status list is taken to be the only JList in the verifier besides the query list; each
     * of its entries becomes one line.
     */
    private String status() {
        ArrayList<JList> l = new ArrayList<>();
        all(v, JList.class, l);
        l.remove(Verifier.getQueryJList(v));
        String t = "";
        for (int i = 0; i < l.get(0).getModel().getSize(); i++) {
            t += l.get(0).getModel().getElementAt(i) + "\n";
        }
        return t;
    }

    /**
     * For example, "[E<> P1.B, A[] x == 0]" for the two queries that most tests open.
     */
    private String formulas() {
        ArrayList<String> f = new ArrayList<>();
        list.forEach(q -> f.add(q.getFormula()));
        return f.toString();
    }

    @Test
    public void editsQueries() throws Exception {
        open("E<> P1.B", "reach B", "A[] x == 0", "x stays");
        // Both editors belong to the same query editor component, which shows the selected query;
        // the first one, E<> P1.B, is selected at the start.
        JTextArea f = QueryEditor.getFormulaEditor(find(v, QueryEditor.class));
        JTextArea c = QueryEditor.getCommentEditor(find(v, QueryEditor.class));
        assertEquals("E<> P1.B", f.getText());
        edt(() -> {
            v.newQueryAction.actionPerformed(null);
            // There is no real focus change in the test, so the listeners are called by hand so
            // that the editor binds to the new query.
            for (FocusListener l : f.getFocusListeners()) {
                l.focusGained(new FocusEvent(f, FocusEvent.FOCUS_GAINED));
            }
            f.setText("E<> Q1.D");
            c.setText("reach D");
        });
        // The new query is inserted at the top, above the two loaded ones.
        assertEquals("[E<> Q1.D, E<> P1.B, A[] x == 0]", formulas());
        edt(() -> v.getCommandManager2().undo());
        // After the undo, both the list's first formula and the editor text are empty, so their
        // concatenation is "".
        assertEquals("", list.get(0).getFormula() + f.getText());
        edt(() -> v.getCommandManager2().redo());
        assertEquals("reach D", list.get(0).getComment());
        edt(() -> v.toggleCommentsAction.actionPerformed(null));
        JList ql = Verifier.getQueryJList(v);
        // With comments toggled on, the renderer shows the comment instead of the formula.
        assertEquals("reach D", ((JLabel) ql.getCellRenderer().getListCellRendererComponent(ql, list.get(0), 0, false, false)).getText());
        edt(() -> {
            ql.setSelectionInterval(1, 2);
            v.deleteQueryAction.actionPerformed(null);
        });
        assertEquals("[E<> Q1.D]", formulas());
        edt(() -> v.getCommandManager2().undo());
        assertEquals("[E<> Q1.D, E<> P1.B, A[] x == 0]", formulas());
        edt(() -> {
            v.getCommandManager2().redo();
            ql.setSelectionInterval(0, 0);
            v.deleteQueryAction.actionPerformed(null);
        });
        // Deleting the only remaining query leaves one blank query rather than an empty list.
        assertTrue(list.size() == 1 && list.isBlank());
        edt(() -> {
            v.newQueryAction.actionPerformed(null);
            // Traced: newQuery makes two blank queries, and newQueries clears back to one; the
            // undo then restores the two.
            v.newQueriesAction.actionPerformed(null);
        });
        assertTrue(list.size() == 1 && list.isBlank());
        edt(() -> v.getCommandManager2().undo());
        assertEquals(2, list.size());
    }

    @Test
    public void exportsAndImportsQueries() throws Exception {
        open("E<> P1.B", "reach B", "A[] x == 0", "x stays");
        File q = new File(dir, "out.q");
        // The export action blocks on a modal file chooser, so it is posted and choose() answers
        // it from this thread.
        EventQueue.invokeLater(() -> v.exportQueriesAction.actionPerformed(null));
        choose(q);
        // Clears the list, so the import that follows must bring back both formulas and their
        // comments.
        edt(() -> v.newQueriesAction.actionPerformed(null));
        EventQueue.invokeLater(() -> v.importQueriesAction.actionPerformed(null));
        choose(q);
        assertEquals("[E<> P1.B, A[] x == 0]", formulas());
        assertEquals("x stays", list.get(1).getComment());
        // the model's sibling .q file is offered when its list is blank
        Files.copy(q.toPath(), new File(dir, "model.q").toPath());
        edt(() -> si.dispose());
        // Reopened with an empty query list, which makes the inspector offer the model.q file next
        // to the model.
        open();
        answer("Import");
        choose(new File(dir, "model.q"));
        assertEquals("[E<> P1.B, A[] x == 0]", formulas());
    }

    /** A model with R counting y up to the given bound: its states make the checks take longer. */
    private static String counting(int bound) {
        // Adds a bounded int y and a template R whose self-loop increments y up to the bound, and
        // adds R1 to the system. With 30000, y alone takes 30001 values, so the state space grows
        // with the bound.
        return MODEL.replace("chan a;", "chan a; int[0," + bound + "] y;").replace("<system>", "<template name='R'><location id='r0'"
                + " name='L' x='0' y='0'/><init ref='r0'/><transition source='r0' target='r0' guard='y &lt; " + bound + "'"
                + " assignment='y = y + 1'/></template><system>R1 = R(); ").replace("P1, Q1;", "P1, Q1, R1;");
    }

    @Test
    public void checksSelectedQueries() throws Exception {
        model = counting(30000);
        open("A[] y >= 0", "", "A[] x == 0", "", "E<> Q1.D", "");
        // Only the first two rows are checked, so the third one's result keeps status 0.
        check(0, 1);
        assertEquals(1, list.get(0).getResult().getStatus());
        assertEquals(4, list.get(1).getResult().getStatus());
        assertEquals(0, list.get(2).getResult().getStatus());
        String s = status();
        assertTrue(s, s.contains("Property is satisfied.\n") && s.contains("Property is not satisfied.\n"));
        // each query's time is its own: the quick second query reads less than the long first one
        String[] t = s.split("Time used: ");
        // Splitting on the time prefix gives three parts only when exactly two checks reported a
        // time.
        assertEquals(s, 3, t.length);
        assertTrue(s, elapsed(t[1]) > elapsed(t[2]));
    }

    private static double elapsed(String line) {
        // Reads the number between "system, " (8 characters) and " s elapsed"; for "system, 1.25 s
        // elapsed" it gives 1.25.
        return Double.parseDouble(line.substring(line.indexOf("system, ") + 8, line.indexOf(" s elapsed")));
    }

    @Test
    public void cancelStopsTheCheck() throws Exception {
        // A bound this large keeps the check running long enough for the test to cancel it.
        model = counting(9999999);
        open("E<> y < 0", "");
        // Posted, because checking shows the modal Verification dialog that the test must press.
        EventQueue.invokeLater(() -> {
            Verifier.getQueryJList(v).setSelectedIndex(0);
            v.checkQueryAction.actionPerformed(null);
        });
        JOptionPane p = find(dialog(d -> d.getTitle().equals("Verification")), JOptionPane.class);
        long t = System.currentTimeMillis();
        edt(() -> p.setValue("Cancel"));
        // Waits up to five seconds for the verifier to clear its running verification.
        while (v.verification != null && System.currentTimeMillis() - t < 5000) {
            Thread.sleep(50);
        }
        assertNull(v.verification);
        assertTrue(status(), status().contains("Verification cancelled.") && list.get(0).getResult().getStatus() == 5);
        // Only one Time used line is expected: the cancelled check reports a time once.
        assertEquals(status(), 2, status().split("Time used").length);
    }

    @Test
    public void reportsErrors() throws Exception {
        open("E<> P1.nosuch", "");
        check(0, 0);
        assertEquals(5, list.get(0).getResult().getStatus());
        assertTrue(status(), status().contains("Error: Unknown identifier"));
        java.net.URL none = new File(dir, "none.q").toURI().toURL();
        // Posted, because the failed load shows a modal error message that answer() closes with
        // value 0.
        EventQueue.invokeLater(() -> v.loadQueries(none));
        assertTrue(answer(0).startsWith("Cannot load the queries:"));
        assertEquals("[]", formulas());
        // The failed import cleared the list first, and that clearing stays on the undo history.
        edt(() -> v.getCommandManager2().undo()); // the failed import's clearing can be undone
        assertEquals("[E<> P1.nosuch]", formulas());
    }

    @Test
    public void showsTracesAndPlots() throws Exception {
        open("E<> P1.B", "", "simulate [<=10] { x, c }", "", "A[] x == 0", "");
        // With the trace option set, the query list is expected to switch to single selection, and
        // clearing the option switches it back.
        edt(() -> si.options.setValue("trace", "1"));
        JList ql = Verifier.getQueryJList(v);
        assertEquals(ListSelectionModel.SINGLE_SELECTION, ql.getSelectionMode());
        check(0, 0);
        assertTrue(si.simulator.isShowing());
        check(1, 1);
        assertTrue(si.concreteSimulator.isShowing());
        long t = System.currentTimeMillis();
        // The chart is polled for up to five seconds, since the concrete simulator fills it after
        // it is shown.
        while (si.concreteSimulator.ganttViewModel.getChart() == null && System.currentTimeMillis() - t < 5000) {
            Thread.sleep(50);
        }
        assertFalse(si.concreteSimulator.ganttViewModel.getChart().getBars(0).isEmpty());
        // Called directly, so the plots window must not be modal; dialog() then waits until it is
        // showing.
        edt(() -> v.plotsAction.actionPerformed(null));
        dialog(d -> d.getTitle().startsWith("Plots"));
        edt(() -> ql.setSelectedIndex(2));
        // Posted, because a query without plot data gets a modal message.
        EventQueue.invokeLater(() -> v.plotsAction.actionPerformed(null));
        assertEquals("The result of this query has no plot data.", answer(0));
        edt(() -> si.options.setValue("trace", "0"));
        assertEquals(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION, ql.getSelectionMode());
    }
}
