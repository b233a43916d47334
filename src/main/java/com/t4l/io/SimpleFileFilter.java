/*
 * Adapts one FilenameFilter to Swing's FileFilter type and pairs it with a description for
 * display.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/** Lets a FilenameFilter serve a Swing file chooser; folders are always shown. */
public class SimpleFileFilter extends FileFilter implements FilenameFilter {
	private final FilenameFilter filter;
	private final String description;

	public SimpleFileFilter(FilenameFilter filter, String description) {
		this.filter = filter;
		this.description = description;
	}

	public boolean accept(File dir, String name) {
		return filter.accept(dir, name);
	}

	public boolean accept(File f) {
		// Folders pass so the chooser can open them; files go to the wrapped filter as parent and
		// name.
		return f.isDirectory() || accept(f.getParentFile(), f.getName());
	}

	public String getDescription() {
		return description;
	}
}
