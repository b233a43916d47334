package com.t4l.awt.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

import java.awt.Paint;

/**
 * Sets the fill paint of the objects that have one (setFill(Paint)).
 */
public class SetFillAction extends SetPropertyAction {

	public SetFillAction(DocumentEditor docEditor, Object[] objs, Paint fill, Object eventKey) throws LockedException {
		// "Fill" resolves to getFill() and setFill(Paint); an object lacking either is left
		// unchanged.
		super(docEditor, objs, "Fill", Paint.class, fill, eventKey);
	}
}
