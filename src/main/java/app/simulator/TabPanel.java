package app.simulator;

import com.talvitec.model.core2.CommandManager;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * Base of the panels shown as tabs of the main window.
 */
public abstract class TabPanel extends JPanel {

	public abstract String getTabName();

	public abstract String getTabTooltip();

	public abstract Icon getTabIcon();

	public int getDefaultHeight() {
		// Tabs that need another height override this; 400 is the shared default.
		return 400;
	}

	/** The command manager Edit → Undo/Redo works on; null when the tab has none. */
	public CommandManager getCommandManager2() {
		return null;
	}

	/** Called after a new document and its system have been set. */
	public void onDocumentOpened() {
	}

	public int getTabOrder() {
		// Every tab that does not override this gets 100, so an override places a tab relative to
		// that shared value.
		return 100;
	}

	/** Called when the tab is selected. */
	public void activate() {
	}

	/** Called when another tab is selected. */
	public void deactivate() {
	}
}
