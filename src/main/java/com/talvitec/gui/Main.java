package com.talvitec.gui;

import app.simulator.IconScaler;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Starts the program: reads the options, scales the user interface, opens the main window and
 * loads the model file named by the first argument.
 *
 * Options are system properties: talvitec.fontScale (default 1), talvitec.currentDir (default
 * the current directory) and talvitec.yggdrasil (true shows the OSLC features of the test
 * generator).
 */
public class Main {

	/** The options of the program. */
	public static final class Options {
		/**
		 * A value that Float.parseFloat rejects stops the static initialisation of Main.
		 */
		public float fontScale = Float.parseFloat(System.getProperty("talvitec.fontScale", "1"));
		/**
		 * openDocument sets this to the folder of the last model read.
		 */
		public String currentDir = System.getProperty("talvitec.currentDir", System.getProperty("user.dir"));
	}

	/** Shows an error message with an OK button. */
	public static final class InfoDialog {
		public void show(final String message) {
			// Callers on other threads are served on the event thread.
			if (!EventQueue.isDispatchThread()) {
				EventQueue.invokeLater(() -> show(message));
				return;
			}
			JOptionPane.showMessageDialog(null, message, "Talvitec", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** Asks to go on with OK or Cancel; true on OK. */
	public static final class ChoiceDialog {
		/**
		 * Unlike InfoDialog, this is not handed to the event thread. Closing the dialog counts as
		 * Cancel.
		 */
		public boolean show(final String message) {
			return JOptionPane.showConfirmDialog(null, message, "Talvitec", JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
		}
	}

	public static final Options mainOptions = new Options();
	public static final InfoDialog infoError = new InfoDialog();
	public static final ChoiceDialog choiceError = new ChoiceDialog();
	/**
	 * True only when the property is "true", ignoring case.
	 */
	public static boolean YGGDRASIL_FEATURES = Boolean.getBoolean("talvitec.yggdrasil");

	/** applyScale compounds, so it runs once per JVM. */
	private static boolean scaled = false;

	/** The directory model, query and trace files are looked for in. */
	public static File getWorkingDirectory() {
		return new File(mainOptions.currentDir);
	}

	public static void main(final String[] args) throws Exception {
		// The whole start, including the look and feel and the first window, runs on the event
		// thread; main waits for it.
		EventQueue.invokeAndWait(() -> start(args));
	}

	private static void start(final String[] args) {
		if (!scaled) {
			try {
				// Set before the first window is built, so its components take this look and feel.
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				// the default look and feel stays
			}
			IconScaler.applyScale(mainOptions.fontScale);
			scaled = true;
		}
		final SystemInspector inspector = new SystemInspector();
		inspector.setVisible(true);
		// Only the first argument is used.
		if (args.length > 0)
			inspector.openDocument(new File(args[0]));
	}
}
