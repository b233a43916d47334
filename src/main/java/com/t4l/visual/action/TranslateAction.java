package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

import java.util.Arrays;

/**
 * Moves the members among the objects by (dx, dy). The steps of one drag (equal event keys, same
 * objects) merge into one undo step.
 */
public class TranslateAction extends Action {

	private final double dx, dy;
	private final Object eventKey;
	/** The offset each object was moved by, null for objects that are not members; set by the first doWork. */
	private double[][] offsets;

	public TranslateAction(DocumentEditor docEditor, Object[] objects, double dx, double dy, Object eventKey)
			throws LockedException {
		super(docEditor, objects);
		this.dx = dx;
		this.dy = dy;
		this.eventKey = eventKey;
	}

	/** The part of dx that m moves; all of it here. */
	protected double getDX(VisualMember m, double dx) {
		return dx;
	}

	protected double getDY(VisualMember m, double dy) {
		return dy;
	}

	protected void doWork() throws Exception {
		Object[] o = getChangedObjects();
		// Worked out only once, so a redo moves each member by the same amount even where a
		// constrained move from the new position would differ.
		if (offsets == null) {
			offsets = new double[o.length][];
			for (int i = 0; i < o.length; i++)
				if (o[i] instanceof VisualMember)
					offsets[i] = new double[] { getDX((VisualMember) o[i], dx), getDY((VisualMember) o[i], dy) };
		}
		move(1);
	}

	protected void undoWork() throws Exception {
		move(-1);
	}

	/**
	 * sign is 1 to move and -1 to move back by the same offsets.
	 */
	private void move(int sign) {
		Object[] o = getChangedObjects();
		for (int i = 0; i < o.length; i++)
			if (offsets[i] != null)
				((VisualMember) o[i]).translate(sign * offsets[i][0], sign * offsets[i][1]);
	}

	protected boolean concatenateAfter(Action earlierAction) {
		TranslateAction a = (TranslateAction) earlierAction;
		// Only steps with an equal non-null key over the same objects, in the same order, merge.
		if (eventKey == null || !eventKey.equals(a.eventKey) || !Arrays.equals(getChangedObjects(), a.getChangedObjects()))
			return false;
		// The earlier step's offsets add into this one, so undoing the merged step reverses the
		// whole drag. Steps of 3 and 4 pixels undo by 7. The same objects give null offsets at the
		// same indexes.
		for (int i = 0; i < offsets.length; i++)
			if (offsets[i] != null) {
				offsets[i][0] += a.offsets[i][0];
				offsets[i][1] += a.offsets[i][1];
			}
		return true;
	}
}
