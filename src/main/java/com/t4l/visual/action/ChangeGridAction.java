package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.Guides;
import com.t4l.visual.VisualCanvas;

/**
 * Sets the guides of a page: the x positions of its vertical and the y positions of its
 * horizontal guides. Locked guides refuse the change; undo restores the old guides.
 */
public class ChangeGridAction extends Action {

	/**
	 * after[0] holds the vertical positions and after[1] the horizontal ones, the order set()
	 * reads them in.
	 */
	private final double[][] after;
	private double[][] before;

	public ChangeGridAction(DocumentEditor docEditor, VisualCanvas canvas, double[] vertical, double[] horizontal)
			throws LockedException {
		super(docEditor, new Object[] { canvas });
		after = new double[][] { vertical, horizontal };
	}

	/** Locked guides, not a locked page, stop this action. */
	protected boolean isLocked(Object obj) {
		return ((VisualCanvas) obj).getGuides().areLocked();
	}

	protected void doWork() throws Exception {
		Guides g = ((VisualCanvas) getChangedObjects()[0]).getGuides();
		// Taken again on every doWork, so a redo records the guides that undo put back.
		before = new double[][] { g.getPositions(true), g.getPositions(false) };
		set(after);
	}

	protected void undoWork() throws Exception {
		set(before);
	}

	private void set(double[][] p) {
		Guides g = ((VisualCanvas) getChangedObjects()[0]).getGuides();
		// Cleared first so the given positions replace the old guides rather than adding to them.
		g.clear();
		// k 0 adds vertical guides and k 1 horizontal ones, the same order getPositions(true) and
		// getPositions(false) fill.
		for (int k = 0; k < 2; k++)
			for (int i = 0; i < p[k].length; i++)
				g.add(k == 0, p[k][i]);
	}
}
