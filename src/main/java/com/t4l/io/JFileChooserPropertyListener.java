package com.t4l.io;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * The Windows shell shows zip files as folders. When the chooser steps into such a file, this
 * steps back to its folder; in an open dialog the file is then chosen, as a double-click on a file
 * would.
 */
public class JFileChooserPropertyListener implements PropertyChangeListener {
	private final JFileChooser[] holder;

	/** @param creator the code that built the chooser (not needed here); holder[0] is the chooser */
	public JFileChooserPropertyListener(Runnable creator, JFileChooser[] holder) {
		this.holder = holder;
	}

	public void propertyChange(PropertyChangeEvent e) {
		if (!JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(e.getPropertyName()) || e.getNewValue() == null)
			return;
		// A plain File from the path, so isFile asks the file system rather than the chooser's own
		// File object.
		final File f = new File(((File) e.getNewValue()).getPath());
		if (!f.isFile())
			return;
		// Deferred, so the folder is not changed from inside the chooser's own directory event.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFileChooser c = holder[0];
				c.setCurrentDirectory(f.getParentFile());
				// Only where a file may be chosen; a save dialog or a folders-only chooser just
				// steps back.
				if (c.getDialogType() == JFileChooser.OPEN_DIALOG && c.getFileSelectionMode() != JFileChooser.DIRECTORIES_ONLY) {
					c.setSelectedFile(f);
					c.approveSelection();
				}
			}
		});
	}
}
