/*
 * Builds a two-branch tree, variables then clocks, for a system alone or for a symbolic or
 * concrete state, and replaces the whole model and expands every row each time. setSystem must
 * come first, because the state methods read names from the stored system. Without a state they
 * fall back to the name-only view, and without a system they show an empty tree. A visibility
 * array filters variables by index, and a variable whose value differs in the next state is
 * coloured red through HTML.
 */
package app.simulator;

import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.concrete.ConcreteState;
import com.talvitec.model.system.symbolic.Polyhedron;
import com.talvitec.model.system.symbolic.SymbolicState;

import java.util.ArrayList;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The variables of a state (the visible ones, red where the neighbouring state of the trace differs)
 * and its clocks: values of a concrete state, bounds of a symbolic one, all DBM entries when full.
 */
public class VariableTree extends JTree {
	private TalvitecSystem system;

	public VariableTree() {
		super(new DefaultMutableTreeNode());
		setRootVisible(false);
		setShowsRootHandles(true);
	}

	public void setSystem(TalvitecSystem system, boolean[] visible) {
		this.system = system;
		ArrayList<String> clocks = new ArrayList<>(system.getClockNames());
		// t(0) is left out of the name-only view; the symbolic setState skips it by starting at
		// DBM index 1.
		clocks.remove("t(0)");
		show(variables(null, null, visible), clocks);
	}

	public void setState(SymbolicState current, SymbolicState next, boolean fullDBM, boolean[] visible) {
		if (noState(current, visible))
			return;
		ArrayList<String> names = system.getClockNames(), clocks = new ArrayList<>();
		Polyhedron p = current.getPolyhedron();
		int[][] dbm = p.getDBM();
		// For each clock i, dbm[0][i] is shown as the lower bound and dbm[i][0] as the upper
		// bound, which is omitted when it is Integer.MAX_VALUE; e.g. dbm[0][1] = 3 non-strict with
		// no upper bound gives only "x >= 3".
		for (int i = 1; i < dbm.length; i++) {
			String c = names.get(i);
			clocks.add(c + (p.isStrict(0, i) ? " > " : " >= ") + dbm[0][i]);
			if (dbm[i][0] != Integer.MAX_VALUE)
				clocks.add(c + (p.isStrict(i, 0) ? " < " : " <= ") + dbm[i][0]);
			// Only with fullDBM are clock differences added, one row per finite off-diagonal
			// entry, such as "x - y <= 2".
			for (int j = 1; fullDBM && j < dbm.length; j++)
				if (i != j && dbm[i][j] != Integer.MAX_VALUE)
					clocks.add(c + " - " + names.get(j) + (p.isStrict(i, j) ? " < " : " <= ") + dbm[i][j]);
		}
		show(variables(current.getVariableValues(), next == null ? null : next.getVariableValues(), visible), clocks);
	}

	public void setState(ConcreteState current, ConcreteState next, boolean[] visible) {
		if (noState(current, visible))
			return;
		ArrayList<String> clocks = new ArrayList<>();
		// the visibility of the clocks other than t(0) follows that of the variables
		for (int i = 0, k = system.getNoOfVariables(); i < system.getNoOfClocks(); i++) {
			if (system.getClockName(i).equals("t(0)"))
				continue;
			// k continues after the variables, so with 3 variables and clocks t(0), x, y, x uses
			// visible[3] and y uses visible[4]; an index past the array's end counts as visible.
			if (visible == null || k >= visible.length || visible[k])
				clocks.add(system.getClockName(i) + " = " + current.getClockValues()[i]);
			k++;
		}
		show(variables(current.getVariableValues(), next == null ? null : next.getVariableValues(), visible), clocks);
	}

	private static DefaultMutableTreeNode node(String key, ArrayList<String> rows) {
		// The branch title is looked up by key in AbstractSimulator.locale.
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(AbstractSimulator.locale.getString(key));
		for (String s : rows)
			node.add(new DefaultMutableTreeNode(s));
		return node;
	}

	/** Without a state only the names are shown. */
	private boolean noState(Object current, boolean[] visible) {
		// With a system but no state this redraws the name-only view; with no system it empties
		// the tree; in either case true tells the caller to stop.
		if (current == null && system != null)
			setSystem(system, visible);
		else if (system == null)
			clear();
		return current == null || system == null;
	}

	public void clear() {
		setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
	}

	private ArrayList<String> variables(int[] values, int[] next, boolean[] visible) {
		ArrayList<String> list = new ArrayList<>();
		// A row is red only when both value arrays are given and differ at i; without values only
		// the names are listed.
		for (int i = 0; i < system.getNoOfVariables(); i++)
			if (visible == null || i >= visible.length || visible[i])
				list.add((values == null || next == null || next[i] == values[i] ? "" : "<html><font color=red>")
					+ system.getVariableName(i) + (values == null ? "" : " = " + values[i]));
		return list;
	}

	private void show(ArrayList<String> variables, ArrayList<String> clocks) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		root.add(node("s_variables", variables));
		root.add(node("s_clocks", clocks));
		setModel(new DefaultTreeModel(root));
		// The row count is read on every pass, so the rows revealed by expanding a branch also
		// fall inside the loop.
		for (int i = 0; i < getRowCount(); i++)
			expandRow(i);
	}
}
