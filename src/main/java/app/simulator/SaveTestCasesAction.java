package app.simulator;

import com.talvitec.gui.yggdrasil.Yggdrasil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Writes the code of each generated test case to its own file, testcase0, testcase1, ..., in a
 * folder the user chooses.
 */
public final class SaveTestCasesAction extends AbstractAction {
	private Yggdrasil yggdrasil;

	public SaveTestCasesAction(Yggdrasil yggdrasil) {
		super();
		this.yggdrasil = yggdrasil;
	}

	@Override
	public final void actionPerformed(ActionEvent event) {
		if (Yggdrasil.getTestCases(yggdrasil).isEmpty()) {
			JOptionPane.showMessageDialog(yggdrasil, "There are no generated test cases to save.");
			return;
		}
		File dir = Yggdrasil.chooseSaveDirectory(yggdrasil);
		// null when the user cancels the chooser.
		if (dir == null) {
			return;
		}
		// The chooser starts on the model file, which comes back when accepted as it is
		if (dir.isFile()) {
			dir = dir.getParentFile();
		}
		// One code string per test case, in order; its index becomes the file name.
		final ArrayList codes = Yggdrasil.getTestGenerator(yggdrasil).generateAll(Yggdrasil.getTestCases(yggdrasil));
		try {
			// Missing folders are created, and files that already have these names are
			// overwritten.
			Files.createDirectories(dir.toPath());
			for (int i = 0; i < codes.size(); i++) {
				// The file names have no extension.
				Files.write(new File(dir, "testcase" + i).toPath(), ((String) codes.get(i)).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(yggdrasil, "Cannot save the test cases: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
