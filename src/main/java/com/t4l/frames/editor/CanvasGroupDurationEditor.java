package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.util.Arrays;
import java.util.Vector;

/**
 * Edits how long the selected group of frames is shown: the total of its frames' durations,
 * shared equally among them when set.
 */
public abstract class CanvasGroupDurationEditor extends CanvasDurationEditor {

	public CanvasGroupDurationEditor(ApplicationFrame frame) {
		super(frame);
	}

	/** The selected group, or null. */
	public VisualCanvasGroup getVisualCanvasGroup() {
		Object lead = getLeadingSelection();
		return lead instanceof VisualCanvasGroup ? (VisualCanvasGroup) lead : null;
	}

	public boolean shouldShow() {
		return getVisualCanvasGroup() != null;
	}

	public float getDuration() {
		VisualCanvasGroup g = getVisualCanvasGroup();
		return g == null ? 0 : (float) g.getDuration();
	}

	public void setDuration(float seconds) throws LockedException {
		VisualCanvasGroup g = getVisualCanvasGroup();
		if (g == null)
			return;
		Vector v = new Vector();
		collect(g, v);
		// A group with no frames is left unchanged.
		if (v.isEmpty())
			return;
		float[] each = new float[v.size()];
		// Equal shares: 3 s over 4 frames gives 0.75 s each, stored as 750 ms. 1 s over 3 frames
		// gives 333 ms each, 999 in total.
		Arrays.fill(each, seconds / v.size());
		setDurations((VisualCanvas[]) v.toArray(new VisualCanvas[v.size()]), each);
	}
}
