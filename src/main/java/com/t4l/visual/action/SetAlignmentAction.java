/*
 * Saves each text box's alignment by its position in the changed objects before setting the new
 * one, so undo can restore it by the same index.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

/**
 * Sets the alignment (0 left, 1 centred, 2 right) of the text boxes among the objects; undo
 * restores each one's old alignment.
 */
public class SetAlignmentAction extends Action {

	private final int alignment;
	/**
	 * Indexed like getChangedObjects(); entries for objects that are not text boxes stay 0 and are
	 * never read.
	 */
	private int[] old;

	public SetAlignmentAction(DocumentEditor docEditor, Object[] objects, int alignment) throws LockedException {
		super(docEditor, objects);
		this.alignment = alignment;
	}

	protected void doWork() throws Exception {
		Object[] o = getChangedObjects();
		old = new int[o.length];
		for (int i = 0; i < o.length; i++)
			if (o[i] instanceof VisualTextBox) {
				old[i] = ((VisualTextBox) o[i]).getAlignment();
				((VisualTextBox) o[i]).setAlignment(alignment);
			}
	}

	/**
	 * Reads the array that doWork filled, so doWork must have run first.
	 */
	protected void undoWork() throws Exception {
		Object[] o = getChangedObjects();
		for (int i = 0; i < o.length; i++)
			if (o[i] instanceof VisualTextBox)
				((VisualTextBox) o[i]).setAlignment(old[i]);
	}
}
