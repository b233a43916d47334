package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ResizeCanvasAction;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

/**
 * ResizeCanvasAction on the window's frames of different sizes, scaled and anchored;
 * undo gives each frame back its own size and its objects their places.
 */
public class FRWindowResizeTest extends WindowTestBase {

	VisualCanvas[] c;
	VisualShape[] s;

	/** Sizes and object bounds of the frames. */
	String state() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < c.length; i++) {
			Rectangle2D b = s[i].getBounds();
			sb.append(c[i].getWidth()).append("x").append(c[i].getHeight()).append(String.format(" [%.3f %.3f %.3f %.3f] ",
					b.getX(), b.getY(), b.getWidth(), b.getHeight()));
		}
		return sb.toString();
	}

	void resize(MeasuredDimension2D size, boolean scale, int anchor) throws Exception {
		// run from this thread: the action works outside the event thread and shows a progress monitor
		w.actionManager.perform(new ResizeCanvasAction(w.docEditor, c, size, scale, anchor, (float) c[0].getResolution(), null));
	}

	@Test
	void resizeFramesOfDifferentSizesAndUndo() throws Exception {
		c = new VisualCanvas[] { new VisualCanvas(Color.white, 320, 240), new VisualCanvas(Color.white, 200, 100) };
		s = new VisualShape[2];
		for (int i = 0; i < 2; i++) {
			s[i] = new VisualShape(new Rectangle2D.Double(0, 0, 40, 20), true);
			s[i].translate(10, 20);
			c[i].add(s[i], false);
		}
		edt(new Step() {
			public void run() {
				w.insert(null, false, c);
			}
		});
		String before = state();
		// Both frames start with a 40 x 20 shape at (10, 20), on frames of different sizes.
		assertEquals("320x240 [10.000 20.000 40.000 20.000] 200x100 [10.000 20.000 40.000 20.000] ", before);

		resize(new MeasuredDimension2D(640, 480, 0), true, -1);
		// Each frame scales by its own factors. Frame 0 gets 2 on both axes. Frame 1 gets x
		// 640/200 = 3.2 and y 480/100 = 4.8, so (10, 20, 40, 20) becomes (32, 96, 128, 96).
		assertEquals("640x480 [20.000 40.000 80.000 40.000] 640x480 [32.000 96.000 128.000 96.000] ", state());
		w.actionManager.undo();
		assertEquals(before, state());

		// anchored in the middle: the objects move by half the growth of their own frame
		resize(new MeasuredDimension2D(400, 300, 0), false, 5);
		// Frame 0 grows by 80 x 60, so the shape moves by (40, 30) to (50, 50). Frame 1 grows by
		// 200 x 200, so it moves by (100, 100) to (110, 120). Sizes stay the same without scaling.
		assertEquals("400x300 [50.000 50.000 40.000 20.000] 400x300 [110.000 120.000 40.000 20.000] ", state());
		w.actionManager.undo();
		assertEquals(before, state());

		// a size in inches is set as given, and the window's unit becomes inches
		resize(new MeasuredDimension2D(5, 4, 1), false, 1);
		double dpi = c[0].getResolution();
		// 5 inches at the frame's resolution, rounded to whole pixels.
		assertEquals((int) Math.round(5 * dpi), c[1].getWidth());
		assertEquals(1, c[1].getDimension2D().getUnits());
		assertEquals(Integer.valueOf(1), w.docEditor.get("units", null));
		w.actionManager.undo();
		assertEquals(before, state());
	}
}
