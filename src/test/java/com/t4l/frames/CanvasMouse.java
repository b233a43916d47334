package com.t4l.frames;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JComponent;

/**
 * Mouse and key events for the content panel of a window's canvas view, at canvas coordinates,
 * dispatched on the event thread as AWT would deliver them; the window is shown, the view at 100%.
 */
class CanvasMouse {
	final FRWindow w;
	final JComponent content;
	/**
	 * Event times start at now and rise 20 ms per event, so each event is later than the one
	 * before.
	 */
	long when = System.currentTimeMillis();

	CanvasMouse(final FRWindow w) throws Exception {
		this.w = w;
		content = w.vcp.getContentPanel();
		WindowTestBase.edt(new WindowTestBase.Step() {
			public void run() {
				w.setVisible(true);
			}
		});
		WindowTestBase.edt(new WindowTestBase.Step() { // after the view's own zoom to fit
			public void run() {
				w.vcp.setMagnification("ZOOM TO 100");
			}
		});
	}

	void press(double x, double y) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
	}

	void drag(double x, double y) throws Exception {
		mouse(MouseEvent.MOUSE_DRAGGED, x, y);
	}

	void release(double x, double y) throws Exception {
		mouse(MouseEvent.MOUSE_RELEASED, x, y);
	}

	void mouse(final int id, double x, double y) throws Exception {
		// Canvas point to content-panel pixels, rounded to the ints MouseEvent takes.
		final Point2D p = w.vcp.transformToScreen(new Point2D.Double(x, y));
		final long t = when += 20;
		WindowTestBase.edt(new WindowTestBase.Step() {
			public void run() {
				// Button 1 is in the modifiers for press, drag and release alike, with a click
				// count of 1.
				content.dispatchEvent(new MouseEvent(content, id, t, InputEvent.BUTTON1_DOWN_MASK,
						(int) Math.round(p.getX()), (int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	/** Presses and releases a key. */
	void key(final int code) throws Exception {
		final long t = when += 20;
		WindowTestBase.edt(new WindowTestBase.Step() {
			public void run() {
				content.dispatchEvent(new KeyEvent(content, KeyEvent.KEY_PRESSED, t, 0, code, KeyEvent.CHAR_UNDEFINED));
				// The release is 10 ms after the press and still before the next event's time,
				// which is 20 ms on.
				content.dispatchEvent(new KeyEvent(content, KeyEvent.KEY_RELEASED, t + 10, 0, code, KeyEvent.CHAR_UNDEFINED));
			}
		});
	}
}
