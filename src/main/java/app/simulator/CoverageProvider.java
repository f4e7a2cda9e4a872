package app.simulator;

import java.util.ArrayList;

/**
 * Picks the preferred choices (their Integer indices) for a random step.
 */
public interface CoverageProvider {
	/**
	 * The returned list holds Integer indices into the given transitions list, not the transitions
	 * themselves.
	 */
	ArrayList selectChoices(ArrayList transitions);
}
