package app.simulator;

import com.talvitec.gui.SystemInspector;
import com.talvitec.model.system.TalvitecSystem;

/**
 * Runs on the event thread: makes the given system the inspector's current one.
 */
public final class SystemReloader implements Runnable {

	private final SystemInspector inspector;
	private final TalvitecSystem system;

	public SystemReloader(SystemInspector inspector, TalvitecSystem system) {
		this.inspector = inspector;
		this.system = system;
	}

	public void run() {
		// run does no thread switch itself; it takes effect on whichever thread calls it.
		inspector.setSystem(system);
	}
}
