package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.frames.capture.QTVideoCapture;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * In capture mode the camera (QTVideoCapture over the QuickTime stand-in) runs,
 * Snapshot adds its picture as a new frame, and the project chroma-key colour comes out transparent.
 */
public class FRWindowCaptureTest extends WindowTestBase {

	/** The button labelled text inside c, or null. */
	public static JButton button(Container c, String text) {
		// Depth first; the first match in component order wins.
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (k instanceof JButton && text.equals(((JButton) k).getText())) return (JButton) k;
			JButton b = k instanceof Container ? button((Container) k, text) : null;
			if (b != null) return b;
		}
		return null;
	}

	/** The colours along the middle row of img. */
	static HashSet colours(BufferedImage img) {
		HashSet colours = new HashSet();
		for (int x = 0; x < img.getWidth(); x++)
			colours.add(new Integer(img.getRGB(x, img.getHeight() / 2)));
		return colours;
	}

	/** The picture of the frame added after the current one by clicking Snapshot. */
	BufferedImage snapshot() throws Exception {
		final BufferedImage[] img = new BufferedImage[1];
		edt(new Step() {
			public void run() {
				int n = w.getCanvases().length;
				// c[n] is the new frame only while the current frame is the last one.
				button(w.capturePanel, FRWindow.strings.get("Snapshot")).doClick();
				VisualCanvas[] c = w.getCanvases();
				assertEquals(n + 1, c.length);
				img[0] = ((VisualImage) c[n].getChildAt(0)).getBufferedImage();
			}
		});
		return img[0];
	}

	@Test
	void snapshotsBecomeFramesWithoutTheKeyColour() throws Exception {
		edt(new Step() {
			public void run() {
				w.addFrame(null);
				w.captureItem.doClick();
				assertTrue(w.isCaptureMode());
			}
		});
		// the camera's grabber thread publishes its first picture
		for (int i = 0; i < 250 && colours(w.capture.getPlaythroughImage()).size() < 5; i++)
			Thread.sleep(20);

		BufferedImage img = snapshot();
		assertEquals(320, img.getWidth());
		assertEquals(240, img.getHeight());
		// The new frame takes the picture's width.
		assertEquals(320, w.getCanvases()[1].getWidth());
		HashSet colours = colours(img);
		assertTrue(colours.size() >= 5, colours.toString());
		// Green is present before keying, so the later check shows that keying removed it.
		assertTrue(colours.contains(new Integer(Color.green.getRGB())));

		// With the key colour set, its pixels come out transparent and the others stay
		w.docEditor.root.setValue(FRWindow.CHROMAKEY, new Integer(Color.green.getRGB()), true);
		img = snapshot();
		int clear = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int p = img.getRGB(x, y);
				// The top 8 bits are alpha: opaque pure green must not remain.
				assertFalse((p >>> 24) != 0 && (p & 0xffffff) == 0x00ff00, "green left at " + x + "," + y);
				if (p >>> 24 == 0) clear++;
			}
		// 320 × 240 = 76,800 pixels. The clear ones must number between 5,485 and 19,200: the
		// green area, not the whole picture.
		assertTrue(clear > img.getWidth() * img.getHeight() / 14 && clear < img.getWidth() * img.getHeight() / 4, "" + clear);

		// Camera Settings... opens its dialog at a size that shows the list and the buttons
		final JButton settings = button(w.capturePanel, QTVideoCapture.strings.get("EDIT_SETUP_2"));
		// Clicked later and not waited on, so this thread can go on to find and close the dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				settings.doClick();
			}
		});
		JDialog d = null;
		for (int i = 0; i < 250 && d == null; i++) {
			Thread.sleep(20);
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++)
				if (all[j].isShowing() && all[j] instanceof JDialog && ((JDialog) all[j]).getTitle().equals(QTVideoCapture.strings.get("DIALOG_TITLE"))) d = (JDialog) all[j];
		}
		// d is still null if no such dialog showed.
		assertTrue(d.getWidth() >= d.getPreferredSize().width && d.getHeight() >= d.getPreferredSize().height, d.getSize().toString());
		final JButton ok = button(d, QTVideoCapture.strings.get("OK"));
		edt(new Step() {
			public void run() {
				ok.doClick();
			}
		});

		edt(new Step() {
			public void run() {
				w.captureItem.doClick();
			}
		});
		assertFalse(w.isCaptureMode());
		// Leaving capture mode also lets go of the camera.
		assertNull(w.capture);
	}
}
