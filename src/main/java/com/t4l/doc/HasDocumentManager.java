package com.t4l.doc;

/**
 * A window that holds documents; WindowManager searches these to find an open document.
 */
public interface HasDocumentManager {
	/**
	 * OpenDocumentManager asks this manager to find the window that shows a given document.
	 */
	public DocumentManager getDocumentManager();
}
