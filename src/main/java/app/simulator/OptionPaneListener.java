package app.simulator;

import com.talvitec.gui.verifier.Verification;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JOptionPane;

/**
 * Cancels the running verification when the progress dialog is cancelled or closed.
 */
public class OptionPaneListener implements PropertyChangeListener {

	private final Verification verification;

	public OptionPaneListener(final Verification verification) {
		this.verification = verification;
	}

	public void propertyChange(final PropertyChangeEvent e) {
		// Cancel or closing the dialog sets a value; showing it resets the value to uninitialised.
		if (!JOptionPane.VALUE_PROPERTY.equals(e.getPropertyName()) || e.getNewValue() == JOptionPane.UNINITIALIZED_VALUE) {
			return;
		}
		// Any set value cancels, whichever button or close caused it. The engine is cancelled
		// before the status line reports it.
		verification.inspector.engine.cancel();
		verification.verifier.appendStatus(Verification.getResourceBundle().getString("v_cancelled"));
	}
}
