package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

/**
 * A TranslateAction that keeps each member on its page: a member moves only as far as it can
 * without leaving the page (used when the page constrains its children).
 */
public class ConstrainedTranslateAction extends TranslateAction {

	public ConstrainedTranslateAction(DocumentEditor docEditor, Object[] objects, double dx, double dy, Object eventKey)
			throws LockedException {
		super(docEditor, objects, dx, dy, eventKey);
	}

	/**
	 * The member limits the step so it stays on its page. TranslateAction asks only on the first
	 * doWork, so redo repeats the same offset.
	 */
	protected double getDX(VisualMember m, double dx) {
		return m.getDX(dx);
	}

	protected double getDY(VisualMember m, double dy) {
		return m.getDY(dy);
	}
}
