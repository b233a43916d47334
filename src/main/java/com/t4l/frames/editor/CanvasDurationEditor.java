package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.util.Arrays;
import java.util.Vector;

/**
 * Edits how long the current frame is shown: the selected frame, or the frame holding the
 * selected objects.
 */
public abstract class CanvasDurationEditor extends Editor {
	ApplicationFrame frame;

	public CanvasDurationEditor(ApplicationFrame frame) {
		super(frame.getSelectionModelDelegate());
		this.frame = frame;
	}

	/** The frame being edited, or null while something else (a group, audio) is selected. */
	VisualCanvas getVisualCanvas() {
		Object lead = getLeadingSelection();
		if (lead instanceof VisualCanvas)
			return (VisualCanvas) lead;
		// Nothing selected, or objects on a frame: the window's current frame. Any other selection
		// gives null and hides the editor.
		return lead == null || lead instanceof VisualMember ? frame.getCanvas() : null;
	}

	public boolean shouldShow() {
		return getVisualCanvas() != null;
	}

	/** The display time in seconds. */
	public float getDuration() {
		VisualCanvas c = getVisualCanvas();
		return c == null ? 0 : (float) c.getDuration();
	}

	public void setDuration(float seconds) throws LockedException {
		VisualCanvas c = getVisualCanvas();
		if (c != null)
			setDurations(new VisualCanvas[] { c }, new float[] { seconds });
	}

	/** Gives each canvas its duration in one undoable step. */
	void setDurations(VisualCanvas[] canvases, float[] seconds) throws LockedException {
		DocumentEditor docEditor = frame.getDocumentEditor();
		// Going through the action manager makes the change undoable and lets quick steps merge.
		docEditor.getActionManager().perform(new SetDurationAction(docEditor, canvases, seconds));
	}

	/** Adds the frames in and below n, in document order. */
	static void collect(VectorSelectableNode n, Vector v) {
		// A frame's own children are not searched; children that are not VectorSelectableNode are
		// skipped.
		if (n instanceof VisualCanvas)
			v.add(n);
		else
			for (int i = 0; i < n.getRealChildCount(); i++)
				if (n.getChildAt(i) instanceof VectorSelectableNode)
					collect((VectorSelectableNode) n.getChildAt(i), v);
	}

	/**
	 * Sets frame durations in milliseconds. Steps on the same frames less than a second apart
	 * (a slider drag) merge into one undo step.
	 */
	static class SetDurationAction extends Action {
		float[] seconds;
		Object[] oldCadence, oldTimeScale;
		/**
		 * Creation time, compared in concatenateAfter.
		 */
		long time = System.currentTimeMillis();

		SetDurationAction(DocumentEditor d, VisualCanvas[] canvases, float[] seconds) throws LockedException {
			super(d, canvases);
			this.seconds = seconds;
		}

		protected void doWork() {
			Object[] c = getChangedObjects();
			// Old values are taken only on the first run, so a redo still undoes to the values
			// before the first change.
			if (oldCadence == null) {
				oldCadence = new Object[c.length];
				oldTimeScale = new Object[c.length];
				for (int i = 0; i < c.length; i++) {
					oldCadence[i] = ((VisualCanvas) c[i]).getValue("cadence");
					oldTimeScale[i] = ((VisualCanvas) c[i]).getValue("time scale");
				}
			}
			for (int i = 0; i < c.length; i++) {
				VisualCanvas k = (VisualCanvas) c[i];
				// A time scale of 1000 makes the cadence milliseconds: 1.5 s becomes cadence 1500.
				k.setTimeScale(1000);
				k.setCadence(Math.round(seconds[i] * 1000));
			}
		}

		protected void undoWork() {
			Object[] c = getChangedObjects();
			for (int i = 0; i < c.length; i++) {
				VisualCanvas k = (VisualCanvas) c[i];
				// The raw old values are put back, not recomputed from seconds.
				k.setValue("cadence", oldCadence[i], true);
				k.setValue("time scale", oldTimeScale[i], true);
				if (k.getVisualRoot() != null)
					k.getVisualRoot().resetCachedValues();
			}
		}

		protected boolean concatenateAfter(Action earlier) {
			SetDurationAction a = (SetDurationAction) earlier;
			// A step more than a second after the earlier one, or on other frames (same order
			// required), stays separate.
			if (time - a.time > 1000 || !Arrays.equals(a.getChangedObjects(), getChangedObjects()))
				return false;
			// The merged step keeps the values from before the earlier step, so one undo reverts
			// the whole drag.
			oldCadence = a.oldCadence;
			oldTimeScale = a.oldTimeScale;
			return true;
		}
	}
}
