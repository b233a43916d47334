package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.editor.Editor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupDurationEditor;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatSlider;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Component;

import org.junit.jupiter.api.Test;

/**
 * The seconds typed into the frame and group duration editors of the window become the
 * frames' display times, one undo step per edit; a group's time is shared by its frames.
 */
public class FRWindowDurationTest extends WindowTestBase {

	VisualCanvas a, b;

	/** The control of class c (the seconds field or the slider) in the editor's panel. */
	static Component control(Editor e, Class c) {
		// Only the panel's direct children are searched, and the first match wins. If nothing
		// matches, this is a test failure rather than a null.
		Component[] k = e.getPanel().getComponents();
		for (int i = 0; i < k.length; i++)
			if (c.isInstance(k[i])) return k[i];
		throw new AssertionError("no " + c);
	}

	/** Types seconds into the field (or with slide, moves the slider) of the window's editor of class c; the other control follows. */
	void type(final Class c, final float seconds, final boolean slide) throws Exception {
		edt(new Step() {
			public void run() {
				// The exact class must match, so a subclass editor is skipped. If no editor
				// matches, nothing is typed and nothing is checked.
				for (int i = 0; i < w.editors.length; i++)
					if (w.editors[i].getClass() == c) {
						assertTrue(w.editors[i].getPanel().isVisible());
						FloatPanel field = (FloatPanel) control(w.editors[i], FloatPanel.class);
						FloatSlider slider = (FloatSlider) control(w.editors[i], FloatSlider.class);
						if (slide) slider.setFloatValueSafely(seconds); else field.setFloat(seconds);
						assertEquals(seconds, field.getFloat(), 1e-6);
						assertEquals(Math.min(seconds, 10), slider.getFloatValue(), 1e-6); // the slider ends at 10 s
					}
			}
		});
	}

	@Test
	void frameAndGroupDurations() throws Exception {
		edt(new Step() {
			public void run() {
				w.addFrame(null);
				w.addFrame(null);
				a = w.getCanvases()[0];
				b = w.getCanvases()[1];
				// Only a is selected, so the frame editor edits a and leaves b alone.
				w.docEditor.getSelectionModel().setSelection(new Object[] { a });
			}
		});
		type(FRCanvasDurationEditor.class, 2.5f, false);
		assertEquals(2.5, a.getDuration(), 1e-6);
		type(FRCanvasDurationEditor.class, 6, true);
		assertEquals(6, a.getDuration(), 1e-6);
		type(FRCanvasDurationEditor.class, 4, false);
		assertEquals(4, a.getDuration(), 1e-6);
		// b still holds the .1 s a new frame starts with.
		assertEquals(.1, b.getDuration(), 1e-6);
		w.actionManager.undo(); // quick edits of one frame are one step
		assertEquals(.1, a.getDuration(), 1e-6);

		// a group's total is shared; it may be longer than one frame's 999 seconds
		edt(new Step() {
			public void run() {
				w.docEditor.getSelectionModel().setSelection(new Object[] { a, b });
				w.createNewGroup(true);
			}
		});
		VisualCanvasGroup g = (VisualCanvasGroup) frames().getChildAt(0);
		type(FRCanvasGroupDurationEditor.class, 1500, false);
		// The 1500 s total is split evenly: 1500 / 2 frames = 750 s each.
		assertEquals(750, a.getDuration(), 1e-6);
		assertEquals(750, b.getDuration(), 1e-6);
		assertEquals(1500, g.getDuration(), 1e-6);
		w.actionManager.undo();
		// The undo restores the .2 s total (2 frames of .1 s) but leaves the group and its two
		// frames in place.
		assertEquals(.2, g.getDuration(), 1e-6);
		assertEquals(2, g.getRealChildCount());
	}
}
