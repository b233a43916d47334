/*
 * Adds a 40x30 shape to a new frame, then drives the window's opacity editor and its Object menu's
 * clockwise rotation on the event thread, checking each change and that one undo reverts it. The
 * shape is kept in a field so the event-thread steps and the bounds helper share it.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.action.AddAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.geom.Rectangle2D;

import javax.swing.JMenuItem;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

/**
 * The window's opacity slider and its Object-menu quarter turn change the selected
 * object, each as one undo step.
 */
public class FRWindowObjectEditorsTest extends WindowTestBase {

	VisualShape s;

	/** The transformed bounds of s, rounded, as "x,y wxh". */
	String bounds() {
		Rectangle2D b = s.getBounds(true);
		// Rounding keeps the floating-point error of the rotated bounds out of the string that is
		// compared.
		return Math.round(b.getX()) + "," + Math.round(b.getY()) + " " + Math.round(b.getWidth()) + "x" + Math.round(b.getHeight());
	}

	@Test
	void opacityAndRotation() throws Exception {
		edt(new Step() {
			public void run() throws Exception {
				w.addFrame(null);
				VisualCanvas c = w.getCanvas();
				s = new VisualShape(new Rectangle2D.Double(100, 80, 40, 30), true);
				w.actionManager.perform(new AddAction(w.docEditor, c, new Object[] { s }, false, 0));
				FRWindow.OpacityEditor e = (FRWindow.OpacityEditor) w.editors[2];
				assertTrue(e.getPanel().isVisible());
				JSlider slider = e.slider;
				// The slider value 40 becomes alpha .4, as checked below, and is also stored as
				// the default opacity for VisualShape.
				slider.setValue(40);
			}
		});
		assertEquals(.4f, s.getAlpha(), 1e-6);
		assertEquals(Float.valueOf(.4f), w.docEditor.get("opacity." + VisualShape.class.getName(), null));
		w.actionManager.undo();
		assertEquals(1, s.getAlpha(), 1e-6);

		edt(new Step() {
			public void run() {
				String label = FRWindow.strings.get("RotateClockwise");
				for (int i = 0; i < w.getObjectMenu().getItemCount(); i++) {
					JMenuItem m = w.getObjectMenu().getItem(i);
					// Separators come back from getItem as null, hence the null check.
					if (m != null && label.equals(m.getText())) m.doClick();
				}
			}
		});
		// a quarter turn about its centre (120,95)
		assertEquals("105,75 30x40", bounds());
		w.actionManager.undo();
		assertEquals("100,80 40x30", bounds());
	}
}
