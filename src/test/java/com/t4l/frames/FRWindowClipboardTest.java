package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.action.AddAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Cut, copy, paste and delete of objects and of whole frames through the window's
 * commands, each one undo step.
 */
public class FRWindowClipboardTest extends WindowTestBase {

	VisualCanvas c;
	VisualShape s;

	/** Selects o, then runs the command on the event thread. */
	void on(final Object o, final Step command) throws Exception {
		// Selection and command run in one event-thread step, so nothing runs between them.
		edt(new Step() {
			public void run() throws Exception {
				w.docEditor.getSelectionModel().setSelection(new Object[] { o });
				command.run();
			}
		});
	}

	final Step cut = new Step() {
		public void run() {
			w.cut();
		}
	};
	final Step copy = new Step() {
		public void run() {
			w.copy();
		}
	};
	final Step paste = new Step() {
		public void run() {
			w.paste();
		}
	};
	final Step delete = new Step() {
		public void run() {
			w.delete(false);
		}
	};

	@Test
	void objectsAndFramesGoThroughTheClipboard() throws Exception {
		edt(new Step() {
			public void run() throws Exception {
				w.addFrame(null);
				c = w.getCanvas();
				s = new VisualShape(new Rectangle2D.Double(100, 80, 40, 30), true);
				w.actionManager.perform(new AddAction(w.docEditor, c, new Object[] { s }, false, 0));
			}
		});
		on(s, copy);
		on(s, paste);
		assertEquals(2, c.getRealChildCount());
		// The paste is a new object with the same bounds.
		assertNotSame(s, c.getChildAt(1));
		assertEquals(s.getBounds(true), ((VisualShape) c.getChildAt(1)).getBounds(true));
		w.actionManager.undo();
		assertEquals(1, c.getRealChildCount());

		on(s, cut);
		assertEquals(0, c.getRealChildCount());
		// With the frame selected, the cut shape is pasted into it.
		on(c, paste);
		assertEquals(1, c.getRealChildCount());
		assertNotSame(s, c.getChildAt(0));
		// Two undos, for the paste and the cut, bring back the original s.
		w.actionManager.undo();
		w.actionManager.undo();
		assertSame(s, c.getChildAt(0));

		// a copied frame is pasted as a frame after the current one; the menu's delete takes a frame away
		on(c, copy);
		// A frame on the clipboard pastes as a new frame at index 1, carrying its copy of s.
		on(c, paste);
		VisualCanvas[] frames = w.getCanvases();
		assertEquals(2, frames.length);
		assertSame(c, frames[0]);
		assertEquals(1, frames[1].getRealChildCount());
		// Deleting the first frame leaves the pasted one first.
		on(frames[0], delete);
		assertSame(frames[1], w.getCanvases()[0]);
		assertEquals(1, w.getCanvases().length);
		w.actionManager.undo();
		assertSame(c, w.getCanvases()[0]);
		assertEquals(2, w.getCanvases().length);

		// a picture copied in another program comes as a byte-based image; paste makes it a member
		VisualMember[] m = VisualMember.createVisualMember(new BufferedImage(30, 20, BufferedImage.TYPE_3BYTE_BGR), null);
		assertEquals(30, m[0].getBounds().getWidth(), 1e-9);
		// and one with see-through pixels keeps their colour
		BufferedImage glass = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		glass.setRGB(0, 0, 0x33643264);
		m = VisualMember.createVisualMember(glass, null);
		// The pixel reads back unchanged, alpha 0x33 included.
		assertEquals("33643264", Integer.toHexString(((VisualImage) m[0]).getBufferedImage().getRGB(0, 0)));
	}
}
