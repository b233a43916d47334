package com.t4l.win;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * The platform's file system view, with archives (zip, jar, gz, gzip, tar, cab) masked as plain
 * files, so a file chooser never opens them as folders.
 */
public class MaskedFileSystemView extends FileSystemView {
	/**
	 * Taken when this view is built; methods not overridden here keep FileSystemView's own
	 * behavior.
	 */
	final FileSystemView view = FileSystemView.getFileSystemView();

	public Boolean isTraversable(File f) {
		// Lowercased so ".ZIP" matches too. Only the ending counts, so "a.tar.gz" is masked by
		// ".gz".
		String n = f.getName().toLowerCase();
		if (n.endsWith(".zip") || n.endsWith(".jar") || n.endsWith(".gz") || n.endsWith(".gzip")
				|| n.endsWith(".tar") || n.endsWith(".cab"))
			return Boolean.FALSE;
		return view.isTraversable(f);
	}

	public File createNewFolder(File dir) throws IOException {
		return view.createNewFolder(dir);
	}

	public File getChild(File parent, String name) {
		return view.getChild(parent, name);
	}

	public boolean isDrive(File f) {
		return view.isDrive(f);
	}

	public boolean isFloppyDrive(File f) {
		return view.isFloppyDrive(f);
	}

	public boolean isComputerNode(File f) {
		return view.isComputerNode(f);
	}
}
