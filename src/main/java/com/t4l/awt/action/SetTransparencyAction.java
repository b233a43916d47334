package com.t4l.awt.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

/**
 * Sets the opacity (0 to 1) of the objects that have one (setAlpha(float)); a slider drag with
 * one event key is one undo step.
 */
public class SetTransparencyAction extends SetPropertyAction {

	public SetTransparencyAction(DocumentEditor docEditor, Object[] objs, float alpha, Object eventKey)
			throws LockedException {
		// The boxed Float is unboxed by reflection for setAlpha(float); the getter read for undo
		// is getAlpha().
		super(docEditor, objs, "Alpha", float.class, Float.valueOf(alpha), eventKey);
	}
}
