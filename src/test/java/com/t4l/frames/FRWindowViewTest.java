package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

/**
 * The window's zoom commands and Ctrl+wheel change the magnification of the frame's view
 * (within 10% and 800%), Zoom to Fit fits the frame into the view, and the rulers come and go.
 */
public class FRWindowViewTest extends WindowTestBase {

	/**
	 * Width in pixels of the rulers along the top and left edges. The fit arithmetic subtracts it
	 * from both axes.
	 */
	static final int RULER = 16;

	/** The colour of the view's content at (x, y), as painted. */
	static int pixel(JComponent content, int x, int y) {
		BufferedImage img = new BufferedImage(content.getWidth(), content.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		content.paint(g);
		g.dispose();
		// Painting into an image gives the view's pixels without reading the screen.
		return img.getRGB(x, y);
	}

	static void wheel(JComponent content, int modifiers, int rotation) {
		// The event is at (50, 50) with 3 scroll units. A negative rotation zooms in when Ctrl is
		// held.
		content.dispatchEvent(new MouseWheelEvent(content, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), modifiers, 50, 50, 0, false,
				MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
	}

	@Test
	void zoomCommandsWheelAndRulers() throws Exception {
		edt(new Step() {
			public void run() {
				w.addFrame(null);
			}
		});
		final JComponent content = new CanvasMouse(w).content;
		edt(new Step() {
			public void run() {
				w.item("ZoomIn").doClick();
				// One Zoom In step goes from 100% to 150%; two Zoom Out steps from there reach
				// 50%.
				assertEquals(1.5, w.vcp.getMagnification(), 1e-9);
				w.item("ZoomOut").doClick();
				w.item("ZoomOut").doClick();
				assertEquals(.5, w.vcp.getMagnification(), 1e-9);
				w.item("ZoomOut").doClick(); // no further than 10%
				assertEquals(.1, w.vcp.getMagnification(), 1e-9);
				w.item("Zoom100").doClick();
				assertEquals(1, w.vcp.getMagnification(), 1e-9);

				// Ctrl+wheel zooms by a quarter; the wheel alone scrolls
				wheel(content, InputEvent.CTRL_DOWN_MASK, -1);
				assertEquals(1.25, w.vcp.getMagnification(), 1e-9);
				double y = w.vcp.getCenter().getY();
				wheel(content, 0, 1);
				// One wheel notch moves the view 40 screen pixels here, which at 125% is 40 / 1.25
				// = 32 units of the frame.
				assertEquals(y + 40 / 1.25, w.vcp.getCenter().getY(), 1e-9);

				// the 320 x 240 frame fills 95% of the view beside the rulers, centred in it
				w.item("ZoomToFit").doClick();
				int vw = content.getWidth() - RULER, vh = content.getHeight() - RULER;
				// The smaller of the two ratios, so the whole frame fits, times 0.95 to leave a
				// margin.
				assertEquals(.95 * Math.min(vw / 320.0, vh / 240.0), w.vcp.getMagnification(), 1e-9);
				Point2D mid = w.vcp.transformToScreen(new Point2D.Double(160, 120));
				// The frame's centre (160, 120) lands in the middle of the area beside the rulers,
				// rounded to whole pixels.
				assertEquals(Math.round(RULER + vw / 2.0), mid.getX(), 1e-6);
				assertEquals(Math.round(RULER + vh / 2.0), mid.getY(), 1e-6);

				// rulers: painted while on, and the frame keeps the setting
				assertEquals(0xffebebeb, pixel(content, 3, 3));
				w.item("Rulers").doClick();
				assertEquals(Boolean.FALSE, w.getCanvas().getValue("rulers"));
				// With the rulers off, the frame's centre moves to the middle of the whole
				// content, within one pixel.
				assertEquals(content.getWidth() / 2.0, w.vcp.transformToScreen(new Point2D.Double(160, 120)).getX(), 1);
				if (pixel(content, 3, 3) == 0xffebebeb) throw new AssertionError("rulers still painted");
				w.item("Rulers").doClick();
				assertEquals(0xffebebeb, pixel(content, 3, 3));
			}
		});
	}
}
