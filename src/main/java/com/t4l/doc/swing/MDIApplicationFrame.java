package com.t4l.doc.swing;

/**
 * Base of frames that hold several documents at once, in tabs. While such a frame loads a
 * document, ApplicationFrame.load holds the event thread until the document is ready.
 */
public abstract class MDIApplicationFrame extends ApplicationFrame {
	public MDIApplicationFrame() {
	}

	public MDIApplicationFrame(String title) {
		super(title);
	}

	/**
	 * Always true for this kind of frame, which holds several documents at once.
	 */
	public boolean supportsTabbedDocuments() {
		return true;
	}
}
