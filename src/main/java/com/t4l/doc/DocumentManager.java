package com.t4l.doc;

import java.awt.event.ActionListener;

import javax.swing.event.ChangeListener;

/**
 * The documents of one window and which of them is selected.
 */
public interface DocumentManager {
	/** l gets the ActionEvent of every action done, undone or redone in any of the documents (source: the action). */
	public void addActionListener(ActionListener l);
	/** l is told when another document becomes the selected one. */
	public void addChangeListener(ChangeListener l);
	/** The selected document, or null when there is none. */
	public DocumentEditor getSelectedDocumentEditor();
	/**
	 * null is allowed and means that no document is selected.
	 */
	public void setSelectedDocumentEditor(DocumentEditor d);
	public boolean containsDocumentEditor(DocumentEditor d);
	/**
	 * Indexes run from 0 to getDocumentEditorCount() - 1.
	 */
	public int getDocumentEditorCount();
	public DocumentEditor getDocumentEditor(int index);
}
