/*
 * Each new loader is bound to its client object and triggers the one-time registration before any
 * view is parsed. insert and render then defer to swixml, let unchecked exceptions through
 * unchanged and wrap checked ones with the path in the message.
 */
package app.simulator;

import com.talvitec.gui.ModePanel;
import com.talvitec.gui.verifier.QueryEditor;

import java.awt.Container;

import javax.swing.Icon;

import org.swixml.ConverterLibrary;
import org.swixml.SwingEngine;
import org.swixml.SwingTagLibrary;

/**
 * Loads the XML views (src/main/resources/xml) with swixml. The custom tags and the icon
 * converter are registered once for the whole JVM; load errors become unchecked exceptions.
 */
public class XmlViewLoader extends SwingEngine {

	private static boolean registered = false;

	public XmlViewLoader(Object client) {
		super(client);
		register();
	}

	/**
	 * The method is synchronized so that loaders built on different threads cannot both register.
	 * The flag is set only after every registration has succeeded, so a failure is retried by the
	 * next loader.
	 */
	private static synchronized void register() {
		if (registered)
			return;
		SwingTagLibrary tags = SwingTagLibrary.getInstance();
		tags.registerTag("modepanel", ModePanel.class);
		tags.registerTag("ganttpane", GanttPane.class);
		tags.registerTag("queryeditor", QueryEditor.class);
		tags.registerTag("variabletree", VariableTree.class);
		ConverterLibrary.getInstance().register(Icon.class, new IconScaler());
		registered = true;
	}

	@Override
	public void insert(String path, Container target) {
		try {
			super.insert(path, target);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(path + ": " + e.getMessage(), e);
		}
	}

	@Override
	public Container render(String path) {
		try {
			return super.render(path);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(path + ": " + e.getMessage(), e);
		}
	}
}
