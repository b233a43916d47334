package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.t4l.action.AddAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/**
 * A copied object is pasted into every selected frame as one undo step; with a single
 * frame selected the command falls back to an ordinary paste.
 */
public class FRWindowPasteMultipleTest extends WindowTestBase {

	/**
	 * Filled from the window once its frames exist; counts() and the checks index it as frame 0,
	 * 1, 2.
	 */
	VisualCanvas[] c;

	/** The number of objects on each frame. */
	String counts() {
		// One digit per frame, so "111" means one object on each of three frames; ten or more
		// objects on a frame would run the digits together.
		String s = "";
		for (int i = 0; i < c.length; i++)
			s += c[i].getRealChildCount();
		return s;
	}

	/** Runs the command's thread body on this thread, as the Paste Multiple action does on its own. */
	void pasteMultiple(final Object[] frames) throws Exception {
		edt(new Step() {
			public void run() {
				w.docEditor.getSelectionModel().setSelection(frames);
			}
		});
		// Calling run() directly makes the paste finish before the checks below, with no thread to
		// wait for.
		new PasteMultipleListenerThread((FRWindowActionListener) w.actionListener).run();
		edt(new Step() { // lets a fallback paste, queued on the event thread, finish
			public void run() {
			}
		});
	}

	@Test
	void pastedIntoEachSelectedFrameAndUndoneTogether() throws Exception {
		edt(new Step() {
			public void run() throws Exception {
				for (int i = 0; i < 3; i++)
					w.addFrame(null);
				c = w.getCanvases();
				VisualShape s = new VisualShape(new Rectangle2D.Double(0, 0, 40, 20), true);
				w.actionManager.perform(new AddAction(w.docEditor, c[0], new Object[] { s }, false, 0));
				// Locked before copying, so the check on the pasted copy shows that pasting clears
				// the lock.
				s.setLocked(true);
				w.docEditor.getSelectionModel().setSelection(new Object[] { s });
				w.copy();
			}
		});
		pasteMultiple(new Object[] { c[1], c[2] });
		assertEquals("111", counts());
		// Each selected frame gets its own copy, not one object shared between frames.
		assertNotSame(c[1].getChildAt(0), c[2].getChildAt(0));
		assertFalse(((VisualShape) c[2].getChildAt(0)).isLocked());
		// One undo removes both pasted copies and leaves the original on frame 0.
		w.actionManager.undo();
		assertEquals("100", counts());
		w.actionManager.redo();
		assertEquals("111", counts());

		// one frame only: an ordinary paste into the frame shown
		pasteMultiple(new Object[] { c[2] });
		// The single-frame fallback went to c[2], which now holds two objects.
		assertEquals("112", counts());
	}
}
