package com.t4l.editor;

import com.t4l.doc.SelectionModel;

/**
 * The editor of the pixel (marquee) selection inside an image. It is stored in the document
 * editor under SELECTION_EDITOR_KEY and is shown only while such a selection exists.
 */
public class SelectionEditor extends Editor {
	public static final String SELECTION_EDITOR_KEY = "com.t4l.editor.SelectionEditor";
	boolean selectionExists;

	public SelectionEditor(SelectionModel selectionModel) {
		super(selectionModel);
	}

	/** Told by the marquee controls whether a selection exists; the panel is updated on a change. */
	public void setSelectionExists(boolean b) {
		// Repeated reports of the same state return here, so the panel is reloaded only on a real
		// change.
		if (selectionExists == b) return;
		selectionExists = b;
		updatePanel();
	}

	/**
	 * The selection model is ignored: only the marquee state decides.
	 */
	public boolean shouldShow() {
		return selectionExists;
	}
}
