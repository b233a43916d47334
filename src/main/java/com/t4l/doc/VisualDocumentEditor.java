package com.t4l.doc;

import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * A document editor whose document is shown in a canvas panel.
 */
public interface VisualDocumentEditor {
	/**
	 * The canvas panel that shows this editor's document.
	 */
	public VisualCanvasPanel getVisualCanvasPanel();
}
