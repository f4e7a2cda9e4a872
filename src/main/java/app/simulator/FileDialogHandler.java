package app.simulator;

import com.talvitec.gui.SystemInspector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Open and save dialogs for one kind of file. Remembers the last chosen file in the public
 * field file (null when none).
 */
public class FileDialogHandler {

	private final SystemInspector inspector;
	private final JFileChooser chooser = new JFileChooser();
	private File directory;
	public File file;

	public FileDialogHandler(SystemInspector inspector) {
		this.inspector = inspector;
	}

	public void addFileType(String ext, String desc, boolean isDefault) {
		FileNameExtensionFilter filter = new FileNameExtensionFilter(desc + " (*." + ext + ")", ext);
		chooser.addChoosableFileFilter(filter);
		if (isDefault)
			chooser.setFileFilter(filter);
	}

	public void setFile(File f) {
		file = f;
	}

	public void setDirectory(File dir) {
		directory = dir;
	}

	/** Forgets the file. */
	public void reset() {
		file = null;
	}

	private void prepare(String title) {
		chooser.setDialogTitle(title);
		// The last file takes precedence over the default directory. getAbsoluteFile gives a
		// relative name a parent directory.
		if (file != null) {
			chooser.setCurrentDirectory(file.getAbsoluteFile().getParentFile());
			chooser.setSelectedFile(file);
		} else if (directory != null) {
			chooser.setCurrentDirectory(directory);
		}
	}

	public boolean showOpenDialog(String title) {
		prepare(title);
		// On cancel or close, file keeps its previous value.
		if (chooser.showOpenDialog(inspector) != JFileChooser.APPROVE_OPTION)
			return false;
		file = chooser.getSelectedFile();
		return true;
	}

	/** Shows a save dialog; a chosen name not ending in .ext gets it appended. */
	public boolean showSaveDialog(String title, String ext) {
		prepare(title);
		if (chooser.showSaveDialog(inspector) != JFileChooser.APPROVE_OPTION)
			return false;
		file = chooser.getSelectedFile();
		// The check is case-sensitive. With ext "xml", "model" becomes "model.xml" and "model.XML"
		// becomes "model.XML.xml". A null ext appends nothing.
		if (ext != null && !file.getName().endsWith("." + ext))
			file = new File(file.getPath() + "." + ext);
		return true;
	}

	public String getPath() {
		return file == null ? null : file.getAbsolutePath();
	}

	public String getFileName() {
		return file == null ? null : file.getName();
	}

	/** A stream writing the chosen file; null when no file is chosen. */
	public OutputStream openOutputStream() throws IOException {
		// FileOutputStream replaces an existing file's contents, and the caller must close the
		// stream.
		return file == null ? null : new FileOutputStream(file);
	}
}
