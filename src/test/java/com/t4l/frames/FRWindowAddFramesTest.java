package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * A blank frame, frames from a picture (fitted or not) and from a folder go in
 * after the current frame, and undo takes each away again.
 */
public class FRWindowAddFramesTest extends WindowTestBase {

	/**
	 * Only pixel (1,1) is set to rgb, and the rest stays transparent. The tests tell pictures
	 * apart by that pixel, so width and height must be at least 2.
	 */
	static File png(File dir, String name, int width, int height, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(1, 1, rgb);
		File f = new File(dir, name);
		ImageIO.write(img, "png", f);
		return f;
	}

	@Test
	void blankPictureAndFolderFramesAreAddedAndUndone() throws Exception {
		File dir = Files.createTempDirectory("frames").toFile();
		final File big = png(dir, "big.png", 640, 480, 0xff112233);
		final File folder = new File(dir, "pictures");
		folder.mkdir();
		// b is written before a, so the order checked below comes from the names, not from
		// creation.
		png(folder, "b.png", 30, 20, 0xff0000ff);
		png(folder, "a.png", 30, 20, 0xffff0000);
		// A non-picture file and a subfolder, both of which must be skipped.
		Files.write(new File(folder, "notes.txt").toPath(), "not a picture".getBytes());
		new File(folder, "sub").mkdir();
		final File empty = new File(dir, "empty");
		empty.mkdir();

		edt(new Step() {
			public void run() throws Exception {
				// The first blank frame has the default size; the next goes after the current one
				w.addFrame(null);
				VisualCanvas first = w.getCanvas();
				// The default frame is 320 wide and, judging by the fit check below, 240 high.
				assertEquals(320, first.getWidth());
				w.addFrame(null);
				assertEquals(2, w.getCanvases().length);
				assertSame(first, w.getCanvases()[0]);

				// A picture larger than the frame is fitted into it, or kept at its size
				w.docEditor.getSelectionModel().setSelection(new Object[] { first });
				w.addFrame(big, true);
				VisualCanvas fitted = w.getCanvases()[1];
				Rectangle2D b = ((VisualImage) fitted.getChildAt(0)).getBounds();
				// 640 × 480 is fitted into 320 × 240.
				assertTrue(b.getWidth() <= 320 && b.getHeight() <= 240, b.toString());
				assertEquals(0xff112233, ((VisualImage) fitted.getChildAt(0)).getBufferedImage().getRGB(1, 1));
				w.addFrame(big, false);
				assertEquals(640, ((VisualImage) w.getCanvases()[2].getChildAt(0)).getBounds().getWidth(), 1e-9);
				// The frames are first blank, fitted, unfitted, second blank: 4 in all.
				assertEquals(4, w.getCanvases().length);

				// One frame per picture in name order; other files and folders are left out
				assertNull(w.addFolder(empty));
				w.addFolder(folder);
				VisualCanvas[] c = w.getCanvases();
				assertEquals(6, c.length);
				assertEquals(0xffff0000, ((VisualImage) c[3].getChildAt(0)).getBufferedImage().getRGB(1, 1));
				assertEquals(0xff0000ff, ((VisualImage) c[4].getChildAt(0)).getBufferedImage().getRGB(1, 1));
				// each gets its own number, and the last added is the current frame
				assertEquals("Frame 5 Frame 6", c[3].getName() + " " + c[4].getName());
				assertSame(c[4], w.getCanvas());
			}
		});
		// each call is one undo step
		int[] left = { 4, 3, 2, 1, 0 };
		for (int i = 0; i < left.length; i++) {
			w.actionManager.undo();
			assertEquals(left[i], w.getCanvases().length);
		}
		// Redo brings back only the first blank frame.
		w.actionManager.redo();
		assertEquals(1, w.getCanvases().length);
	}
}
