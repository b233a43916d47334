package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualComponent;

/**
 * Locks or unlocks the visual components among the objects; undo restores each one's old state.
 */
public class SetLockAction extends Action {

	private final boolean locked;
	private boolean[] old;

	public SetLockAction(DocumentEditor docEditor, Object[] objects, boolean locked) throws LockedException {
		super(docEditor, objects);
		this.locked = locked;
	}

	/** Locked objects are what this action may unlock. */
	protected boolean isLocked(Object obj) {
		// Unlike the base check, nothing is refused, otherwise locked components could never be
		// unlocked.
		return false;
	}

	protected void doWork() throws Exception {
		Object[] o = getChangedObjects();
		// One slot per object. Slots of objects that are not visual components stay false and are
		// never read; each doWork refills them.
		old = new boolean[o.length];
		for (int i = 0; i < o.length; i++)
			if (o[i] instanceof VisualComponent) {
				old[i] = ((VisualComponent) o[i]).isLocked();
				((VisualComponent) o[i]).setLocked(locked);
			}
	}

	protected void undoWork() throws Exception {
		Object[] o = getChangedObjects();
		for (int i = 0; i < o.length; i++)
			if (o[i] instanceof VisualComponent)
				((VisualComponent) o[i]).setLocked(old[i]);
	}
}
