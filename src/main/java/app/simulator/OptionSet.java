package app.simulator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The verification options, given to the engine as "name value" lines: order 0 breadth, 1 depth,
 * 2 random; trace 0 none, 1 some, 2 shortest, 3 fastest.
 */
public class OptionSet {

	/**
	 * Insertion order is kept: setting an existing name keeps its place, and new names are
	 * appended. With defaults, asString gives "order 0\ntrace 0\n".
	 */
	private final LinkedHashMap<String, String> values = new LinkedHashMap<>();
	private final ArrayList<OptionsListener> listeners = new ArrayList<>();

	public OptionSet() {
		// The order line comes first: the test generator rewrites "\ntrace .\n".
		values.put("order", "0");
		values.put("trace", "0");
	}

	public String getValue(final String name) {
		// An unknown name gives null.
		return values.get(name);
	}

	public void setValue(final String name, final String value) {
		// Listeners are told even when the value is unchanged.
		values.put(name, value);
		final OptionsEvent event = new OptionsEvent(this);
		// Iterating over a copy lets a listener add listeners without a
		// ConcurrentModificationException.
		for (OptionsListener l : new ArrayList<>(listeners)) {
			l.onOptionsChanged(event);
		}
	}

	public void addOptionsListener(final OptionsListener l) {
		listeners.add(l);
	}

	public String asString() {
		final StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : values.entrySet()) {
			b.append(e.getKey()).append(' ').append(e.getValue()).append('\n');
		}
		return b.toString();
	}

	public String getText() {
		return asString();
	}
}
