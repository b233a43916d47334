package com.t4l.doc;

import java.io.File;

/**
 * Receives requests to open a document: from the recent-documents menu, the operating system or
 * another launch of the program.
 */
public interface DocumentOpener {
	/** File names (compared ignoring case) that are system clutter, never documents. */
	public static final String[] ignorableNames = { ".DS_Store", "Thumbs.db", "desktop.ini", ".localized" };

	/**
	 * This may be called for a file the window already shows; OpenDocumentManager does that to
	 * bring the window forward.
	 */
	public void openDocument(File file);
}
