package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.action.AddAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/**
 * On the canvas, a press selects an object and a drag moves it as one undo step; arrow
 * keys nudge it a pixel at a time; Delete removes it, but never the frame alone.
 */
public class FRWindowCanvasMouseTest extends WindowTestBase {

	VisualCanvas c;
	VisualShape s;

	/** Where s is, as "x,y". */
	String at() {
		Rectangle2D b = s.getBounds(true);
		return Math.round(b.getX()) + "," + Math.round(b.getY());
	}

	@Test
	void dragNudgeAndDelete() throws Exception {
		edt(new Step() {
			public void run() throws Exception {
				w.addFrame(null);
				c = w.getCanvas();
				s = new VisualShape(new Rectangle2D.Double(100, 80, 40, 30), true);
				w.actionManager.perform(new AddAction(w.docEditor, c, new Object[] { s }, false, 0));
				// The frame is selected, not the shape, so the press itself must select s.
				w.docEditor.getSelectionModel().setSelection(new Object[] { c });
			}
		});
		CanvasMouse m = new CanvasMouse(w);
		// Inside the shape, which spans 100..140 by 80..110.
		m.press(120, 95);
		assertArrayEquals(new Object[] { s }, w.docEditor.getSelectionModel().getSelection());
		m.drag(130, 100);
		m.drag(140, 110);
		m.drag(150, 115);
		assertEquals("100,80", at()); // only a picture of it follows the mouse
		m.release(150, 115);
		// Moved by the drag's total, (150,115) − (120,95) = (30,20), so 100,80 becomes 130,100.
		assertEquals("130,100", at());
		w.actionManager.undo();
		assertEquals("100,80", at());
		// Undoing the move leaves the shape in place on the frame.
		assertEquals(1, c.getRealChildCount());
		w.actionManager.redo();

		m.key(KeyEvent.VK_RIGHT);
		m.key(KeyEvent.VK_RIGHT);
		m.key(KeyEvent.VK_UP);
		// Two pixels right and one up: 130 + 2, 100 − 1.
		assertEquals("132,99", at());
		w.actionManager.undo(); // the nudges of one second are one step
		assertEquals("130,100", at());

		// s is still selected here.
		m.key(KeyEvent.VK_DELETE);
		assertEquals(0, c.getRealChildCount());
		edt(new Step() {
			public void run() {
				w.docEditor.getSelectionModel().setSelection(new Object[] { c });
			}
		});
		// Back Space with only the lone frame selected removes nothing and adds no step: the undo
		// below brings s back.
		m.key(KeyEvent.VK_BACK_SPACE);
		assertEquals(1, w.getCanvases().length);
		w.actionManager.undo();
		assertEquals(1, c.getRealChildCount());
	}
}
