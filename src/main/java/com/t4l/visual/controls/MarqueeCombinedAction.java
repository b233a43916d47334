package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

/**
 * Base of the actions of the marquee (image selection) tools. When one is done the panel goes
 * back to the marquee mode, and the cached selection shapes of the objects in the selection after
 * it are dropped (see MarqueeListener).
 */
public abstract class MarqueeCombinedAction extends Action {

	/**
	 * Adds no state to Action; only the type matters to the marquee tools.
	 */
	public MarqueeCombinedAction(DocumentEditor docEditor, Object[] objects) throws LockedException {
		super(docEditor, objects);
	}
}
