package app.simulator;

import com.talvitec.gui.verifier.Verifier;

import java.util.Observable;
import java.util.Observer;

/**
 * Rebinds the verifier when the document holder gets a new document.
 */
public class DocumentObserver implements Observer {

	private final Verifier verifier;

	public DocumentObserver(final Verifier verifier) {
		this.verifier = verifier;
	}

	public void update(final Observable o, final Object arg) {
		// The notification argument is ignored. Any change rebinds to the holder's current
		// document.
		Verifier.onDocumentChanged(verifier);
	}
}
