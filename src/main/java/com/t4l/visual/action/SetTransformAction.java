package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

/**
 * Transforms members (rotates them, for example). Consecutive actions with the same non-null event
 * key on the same members merge into one undo step; undo restores the transforms from before.
 */
public class SetTransformAction extends Action {

	private final AffineTransform[] transforms;
	private final boolean replacing, single;
	private final Object eventKey;
	private AffineTransform[] before, after;

	/**
	 * Applies t, in the page's coordinates, to every member of the selection. With
	 * replacingTransform t is an absolute rotation about its centre, the centre of the members'
	 * bounds: each member's own rotation is taken out first.
	 */
	public SetTransformAction(DocumentEditor docEditor, Object[] selection, AffineTransform t, boolean replacingTransform,
			Object eventKey) throws LockedException {
		// Only VisualMembers are kept, so every changed object can be cast to VisualMember below.
		super(docEditor, isolateVisualMembers(selection));
		transforms = new AffineTransform[] { t };
		single = true;
		replacing = replacingTransform;
		this.eventKey = eventKey;
	}

	/**
	 * One transform per member: applied after its transform, or with replacingTransform its whole
	 * new transform. originals are the members' pre-rotation copies (same IDs); the transforms
	 * given already hold the whole change, so only the live members are changed.
	 */
	public SetTransformAction(DocumentEditor docEditor, VisualMember[] members, VisualMember[] originals,
			AffineTransform[] transforms, boolean replacingTransform, Object eventKey) throws LockedException {
		super(docEditor, members);
		this.transforms = transforms;
		single = false;
		replacing = replacingTransform;
		this.eventKey = eventKey;
	}

	/** The VisualMembers among objs. */
	public static VisualMember[] isolateVisualMembers(Object[] objs) {
		Vector v = new Vector();
		for (int i = 0; i < objs.length; i++)
			if (objs[i] instanceof VisualMember)
				v.add(objs[i]);
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	protected void doWork() throws Exception {
		Object[] m = getChangedObjects();
		// Redo sets the transforms recorded on the first run instead of applying t again.
		if (after != null) {
			set(after);
			return;
		}
		before = get();
		// The union of all members' bounds, taken before any member moves, so all share one
		// centre. With no members u stays null and the loop below does not run.
		Rectangle2D u = null;
		for (int i = 0; i < m.length; i++)
			u = u == null ? ((VisualMember) m[i]).getBounds() : u.createUnion(((VisualMember) m[i]).getBounds());
		for (int i = 0; i < m.length; i++) {
			VisualMember v = (VisualMember) m[i];
			AffineTransform t = transforms[single ? 0 : i];
			if (single && replacing) {
				// The member's own rotation is undone about the shared centre, then t follows
				// (preConcatenate makes it t after r). A member at 30° with t rotating 45° about
				// that centre ends at 45°.
				AffineTransform r = AffineTransform.getRotateInstance(-Math.toRadians(v.getRotation()), u.getCenterX(), u.getCenterY());
				r.preConcatenate(t);
				t = r;
			}
			// Per-member replacing sets the whole transform. Otherwise t is combined with the
			// member's current transform.
			if (replacing && !single)
				v.setTransform(t);
			else
				v.transform(t);
		}
		// Recorded for redo and kept when a later step merges into this one.
		after = get();
	}

	protected void undoWork() throws Exception {
		set(before);
	}

	private AffineTransform[] get() {
		Object[] m = getChangedObjects();
		AffineTransform[] a = new AffineTransform[m.length];
		for (int i = 0; i < m.length; i++)
			a[i] = ((VisualMember) m[i]).getTransform();
		return a;
	}

	private void set(AffineTransform[] a) {
		Object[] m = getChangedObjects();
		for (int i = 0; i < m.length; i++)
			((VisualMember) m[i]).setTransform(a[i]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		SetTransformAction a = (SetTransformAction) earlierAction;
		// Merges only with an equal non-null key and the same members in the same order.
		if (eventKey == null || !eventKey.equals(a.eventKey) || !Arrays.equals(getChangedObjects(), a.getChangedObjects()))
			return false;
		// The merged step keeps the earliest before and its own after, so a single undo goes back
		// past the whole gesture.
		before = a.before;
		return true;
	}
}
