package app.simulator;

/**
 * The option set whose value has changed.
 */
public class OptionsEvent {

	/**
	 * Carries the whole set, not which name changed.
	 */
	public final OptionSet options;

	public OptionsEvent(final OptionSet options) {
		this.options = options;
	}
}
