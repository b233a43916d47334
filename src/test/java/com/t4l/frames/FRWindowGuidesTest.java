package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.action.AddAction;
import com.t4l.visual.Guides;
import com.t4l.visual.VisualShape;

import java.awt.Point;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/**
 * A guide dragged out of the ruler makes a member dropped
 * within 6 screen pixels of it snap onto it; Clear Guides removes the guides unless they are locked.
 */
public class FRWindowGuidesTest extends WindowTestBase {

	@Test
	void membersSnapToGuidesFromTheRuler() throws Exception {
		final VisualShape s = new VisualShape(new Rectangle2D.Double(100, 100, 40, 20), true);
		edt(new Step() {
			public void run() throws Exception {
				w.addFrame(null);
				w.actionManager.perform(new AddAction(w.docEditor, w.getCanvas(), new Object[] { s }, false, 0));
			}
		});
		CanvasMouse m = new CanvasMouse(w);
		// a vertical guide pulled out of the left ruler to x=200
		double ruler = w.vcp.transformToAbstract(new Point(5, 0)).getX();
		m.press(ruler, 50);
		m.drag(200, 50);
		m.release(200, 50);
		final Guides guides = w.vcp.getGuides();
		assertArrayEquals(new double[] { 200 }, guides.getPositions(true), 1e-9);

		// the right edge dropped 3 pixels before the guide lands on it
		m.press(120, 110);
		m.drag(150, 110);
		m.drag(177, 110);
		m.release(177, 110);
		assertEquals(new Rectangle2D.Double(160, 100, 40, 20), s.getBounds());

		// locked guides stay; unlocked ones are cleared
		edt(new Step() {
			public void run() {
				guides.setLocked(true);
				// While locked, Clear Guides leaves the one guide in place.
				w.clearGuidesItem.doClick();
				assertEquals(1, guides.getPositions(true).length);
				guides.setLocked(false);
				w.clearGuidesItem.doClick();
				assertEquals(0, guides.getPositions(true).length);
			}
		});
	}
}
