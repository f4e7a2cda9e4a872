package app.simulator;

/**
 * Told when a value of an OptionSet changes.
 */
public interface OptionsListener {
	/**
	 * Called after the new value is stored, on the thread that called setValue.
	 */
	void onOptionsChanged(OptionsEvent ce);
}
