package app.simulator;

import java.util.Observable;

/**
 * Holds the current system or document. SystemInspector is the only writer: it sets the value,
 * then calls setChanged and notifyObservers.
 */
public class SystemHolder extends Observable {

	public Object value;

	/**
	 * Made public because notifyObservers does nothing unless setChanged was called first.
	 */
	@Override
	public void setChanged() {
		super.setChanged();
	}
}
