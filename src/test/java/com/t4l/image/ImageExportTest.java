package com.t4l.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Job 35: a frame exported as a still PNG, JPEG and PICT through ImageUtilities.writeImage, and read back. */
public class ImageExportTest {

	/** Whether each channel of rgb is within 24 of expected. */
	static boolean near(int expected, int rgb) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((expected >> shift & 255) - (rgb >> shift & 255)) > 24) return false;
		return true;
	}

	@Test
	void frameWrittenAsPngAndJpeg() throws Exception {
		if (PreferenceManager.roaming == null) PreferenceManager.initialize("Frames Test.pref", null);
		VisualCanvas page = new VisualCanvas(Color.red, 64, 48);
		VisualShape square = new VisualShape(new Rectangle(8, 8, 24, 24), true);
		square.setFill(Color.blue);
		page.add(square, false);
		File dir = Files.createTempDirectory("export").toFile();

		// PNG keeps the page transparent (pref pngimagetoolkit.transparency, default true) and the shape
		File png = new File(dir, "frame.png");
		assertNull(ImageUtilities.writeImage(page, png, "png", ""));
		BufferedImage bi = ImageIO.read(png);
		assertEquals(64, bi.getWidth());
		assertEquals(48, bi.getHeight());
		assertEquals(0xff0000ff, bi.getRGB(20, 20));
		assertEquals(0, bi.getRGB(50, 40) >>> 24);
		assertTrue(page.isFillActive(), "the page fill is switched back on");

		File jpg = new File(dir, "frame.jpg");
		assertNull(ImageUtilities.writeImage(page, jpg, "jpg", ""));
		bi = ImageIO.read(jpg);
		assertEquals(64, bi.getWidth());
		assertTrue(near(0x0000ff, bi.getRGB(20, 20)), Integer.toHexString(bi.getRGB(20, 20)));
		assertTrue(near(0xff0000, bi.getRGB(50, 40)), Integer.toHexString(bi.getRGB(50, 40)));

		// PICT is read back through the program's own readers, as a picture added to a frame is
		File pct = new File(dir, "frame.pct");
		assertNull(ImageUtilities.writeImage(page, pct, "pct", ""));
		bi = ImageUtilities.createBufferedImage(pct);
		assertEquals(64, bi.getWidth());
		assertEquals(0xff0000ff, bi.getRGB(20, 20));

		// a PICT that cannot be written (the disk is full) is reported, not taken for done
		assertNotNull(ImageUtilities.writeImage(page, new File("/dev/full"), "pct", ""));
	}
}
