package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.editor.Editor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGroupDurationEditor;
import com.t4l.swing.FloatPanel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Component;

import org.junit.jupiter.api.Test;

/**
 * Job 21: the seconds typed into the frame and group duration editors of the window become the
 * frames' display times, one undo step per edit; a group's time is shared by its frames.
 */
public class FRWindowDurationTest extends WindowTestBase {

	VisualCanvas a, b;

	/** The seconds field of the editor's panel. */
	static FloatPanel field(Editor e) {
		Component[] k = e.getPanel().getComponents();
		for (int i = 0; i < k.length; i++)
			if (k[i] instanceof FloatPanel) return (FloatPanel) k[i];
		throw new AssertionError("no seconds field");
	}

	/** Types seconds into the field of the window's editor of class c. */
	void type(final Class c, final float seconds) throws Exception {
		edt(new Step() {
			public void run() {
				for (int i = 0; i < w.editors.length; i++)
					if (w.editors[i].getClass() == c) {
						assertTrue(w.editors[i].getPanel().isVisible());
						field(w.editors[i]).setFloat(seconds);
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
				w.docEditor.getSelectionModel().setSelection(new Object[] { a });
			}
		});
		type(FRCanvasDurationEditor.class, 2.5f);
		assertEquals(2.5, a.getDuration(), 1e-6);
		type(FRCanvasDurationEditor.class, 4);
		assertEquals(4, a.getDuration(), 1e-6);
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
		type(FRCanvasGroupDurationEditor.class, 1500);
		assertEquals(750, a.getDuration(), 1e-6);
		assertEquals(750, b.getDuration(), 1e-6);
		assertEquals(1500, g.getDuration(), 1e-6);
		w.actionManager.undo();
		assertEquals(.2, g.getDuration(), 1e-6);
		assertEquals(2, g.getRealChildCount());
	}
}
