package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Play shows the frames one after the other in a window of their own, each for its
 * duration; the last one stays until the window is closed.
 */
public class FRWindowPlayTest extends WindowTestBase {

	/**
	 * Found below as the showing dialog owned by the window.
	 */
	JDialog player;

	/** The colour in the middle of the player's picture, as painted now. */
	int shown() throws Exception {
		final int[] rgb = new int[1];
		edt(new Step() {
			public void run() {
				JComponent view = (JComponent) player.getContentPane().getComponent(0);
				BufferedImage img = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				view.paint(g);
				g.dispose();
				// The middle pixel is sampled because the frame's fill covers it.
				rgb[0] = img.getRGB(img.getWidth() / 2, img.getHeight() / 2);
			}
		});
		return rgb[0];
	}

	@Test
	void framesPlayForTheirDurations() throws Exception {
		edt(new Step() {
			public void run() {
				w.addFrame(null);
				w.addFrame(null);
				Color[] fill = { Color.red, Color.blue };
				for (int i = 0; i < 2; i++) {
					VisualCanvas c = w.getCanvases()[i];
					c.setFill(fill[i]);
					c.setCadence(150); // 1.5 seconds
				}
			}
		});
		long start = System.currentTimeMillis();
		// The click is queued rather than waited on, so this thread can poll for the player window
		// while the event thread handles the command.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				w.item("Play").doClick();
			}
		});
		// Polls for up to about one second, 100 times 10 ms.
		for (int i = 0; i < 100 && player == null; i++) {
			Thread.sleep(10);
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++)
				if (all[j] instanceof JDialog && all[j].isShowing() && all[j].getOwner() == w) player = (JDialog) all[j];
		}
		assertNotNull(player);
		long seen = System.currentTimeMillis();
		int first = shown();
		// Each frame lasts 1.5 s, so the first frame must be checked well before it is replaced.
		assertTrue(System.currentTimeMillis() - start < 1400, "the player took too long to open");
		assertEquals(Color.red.getRGB(), first);

		// the player started before it was seen: 1.8 s after that, the second frame is up
		Thread.sleep(Math.max(0, seen + 1800 - System.currentTimeMillis()));
		assertEquals(Color.blue.getRGB(), shown());
		// Another 1.5 s runs past the end of the second frame; the last frame stays up.
		Thread.sleep(1500);
		assertEquals(Color.blue.getRGB(), shown());
		edt(new Step() {
			public void run() {
				player.dispose();
			}
		});
	}
}
