package com.t4l.awt.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

/**
 * Turns the drop shadow of the objects that have one (setShadowActive(boolean)) on or off.
 */
public class SetShadowAction extends SetPropertyAction {

	public SetShadowAction(DocumentEditor docEditor, Object[] objs, boolean active) throws LockedException {
		// A null event key makes every toggle its own undo step; the getter is isShadowActive().
		super(docEditor, objs, "ShadowActive", boolean.class, Boolean.valueOf(active), null);
	}
}
