package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

import java.text.AttributedString;

/**
 * Replaces the characters from start to end of a text box with new text in the style of the
 * text before it. Undo and redo restore the box's saved text, styles and style table.
 */
public class ReplaceTextAction extends Action {

	/**
	 * set() passes i < 2 for the first two keys, so "text" must stay last.
	 */
	private static final String[] KEYS = { "styles", "style table", "text" };
	private final int start, end;
	private final String text;
	private Object[] before, after;

	public ReplaceTextAction(DocumentEditor docEditor, VisualTextBox box, int start, int end, String text)
			throws LockedException {
		super(docEditor, new Object[] { box });
		this.start = start;
		this.end = end;
		this.text = text;
	}

	protected void doWork() throws Exception {
		VisualTextBox t = (VisualTextBox) getChangedObjects()[0];
		// Redo restores the saved result instead of editing again, which would depend on the box's
		// current selection and styles.
		if (after != null) {
			set(after);
			return;
		}
		// Saved before the selection changes or any text goes.
		before = get();
		t.setSelection(start, end);
		t.delete();
		// An empty text makes the action a plain deletion of start to end.
		if (text.length() > 0)
			t.insert(new AttributedString(text));
		after = get();
	}

	protected void undoWork() throws Exception {
		set(before);
	}

	private Object[] get() {
		VisualTextBox t = (VisualTextBox) getChangedObjects()[0];
		Object[] v = new Object[KEYS.length];
		for (int i = 0; i < v.length; i++)
			v[i] = t.getValue(KEYS[i]);
		return v;
	}

	/** The text last, so listeners of "text" hear of it once all is in place; the caret goes to start, valid in both texts. */
	private void set(Object[] v) {
		VisualTextBox t = (VisualTextBox) getChangedObjects()[0];
		for (int i = 0; i < v.length; i++)
			t.setValue(KEYS[i], v[i], i < 2);
		// start is valid in both texts: the deleted range begins there, and so does the inserted
		// text.
		t.setSelection(start, start);
	}
}
