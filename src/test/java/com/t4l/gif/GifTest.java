/*
 * Encodes two 160 by 120 frames with Gif using a 256-entry palette whose last entry is
 * transparent, decodes the bytes again, and compares every pixel, each frame's delay and the loop
 * count.
 */
package com.t4l.gif;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** A GIF written by Gif and read back keeps its pixels, delays and loop count. */
public class GifTest {
	@Test
	public void roundTrip() throws Exception {
		Random random = new Random(7);
		// Entries 0 to 254 get opaque random colours from a fixed seed, so every run is the same;
		// entry 255 stays 0.
		int[] palette = new int[256];
		for (int i = 0; i < 255; i++)
			palette[i] = 0xFF000000 | random.nextInt(0x1000000);
		// entry 255 is the transparent one
		IndexColorModel model = new IndexColorModel(8, 256, palette, 0, true, 255, 0);
		int w = 160, h = 120;
		Gif gif = new Gif(model, 2);
		gif.setLogicalDisplay(new java.awt.Dimension(w, h), -1);
		int[][] expected = new int[2][w * h];
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// Frame 1 repeats each colour index for 37 pixels in a row: pixel 100 gives (100 / 37) %
		// 256 = 2.
		for (int f = 0; f < 2; f++) {
			for (int i = 0; i < w * h; i++) {
				// frame 0 is noise (it fills the LZW table), frame 1 has long runs
				int c = f == 0 ? random.nextInt(256) : (i / 37) % 256;
				// Index 255 is expected to read back as 0, fully transparent, not as a palette
				// colour.
				expected[f][i] = c == 255 ? 0 : palette[c];
				bi.setRGB(i % w, i / w, expected[f][i]);
			}
			gif.addFrame(bi, false);
		}
		gif.getFrameAt(0).setDelay(10);
		gif.getFrameAt(1).setDelay(250);
		gif.setLoopCount(3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		gif.encode(out);

		Gif read = new Gif(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(3, read.loopCount);
		assertEquals(10, read.getFrameAt(0).delay);
		assertEquals(250, read.getFrameAt(1).delay);
		for (int f = 0; f < 2; f++) {
			BufferedImage img = (BufferedImage) read.renderFrame(f);
			// getRGB fills a w times h array row by row, matching the order in which expected was
			// filled.
			assertArrayEquals(expected[f], img.getRGB(0, 0, w, h, null, 0, w), "frame " + f);
		}
	}
}
