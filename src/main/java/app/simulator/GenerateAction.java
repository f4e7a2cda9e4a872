/*
 * Action that runs the generation phases chosen in the Yggdrasil panel in a fixed order (queries,
 * depth, edges), recompiles the system, then appends a coverage summary line to the trace list.
 */
package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Runs the checked generation entries (queries, depth, edges) and appends the total coverage row.
 */
public final class GenerateAction extends AbstractAction {
	private Yggdrasil yggdrasil;

	public GenerateAction(Yggdrasil yggdrasil) {
		super();
		this.yggdrasil = yggdrasil;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		// Nothing runs while no system is loaded.
		if (yggdrasil.system.value == null) {
			return;
		}
		// The three flags select, in order, the query, depth and edge phases.
		final boolean[] phases = Yggdrasil.getPhases(yggdrasil);
		if (phases[0]) {
			Yggdrasil.addQueries(yggdrasil);
		}
		if (phases[1]) {
			Yggdrasil.addDepth(yggdrasil);
		}
		if (phases[2]) {
			Yggdrasil.addEdges(yggdrasil);
		}
		SystemObserver.recompile(yggdrasil);
		final CoverageTracker coverage = Yggdrasil.getTestGenerator(yggdrasil).coverage;
		// The line reads covered edges over all edges, for example "Total Coverage: 7/12".
		yggdrasil.traceModel.addElement("Total Coverage: " + coverage.covered + "/" + coverage.edges.length);
	}
}
