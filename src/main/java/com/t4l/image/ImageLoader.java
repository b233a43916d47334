package com.t4l.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/** Turns a producer-based Image into a BufferedImage, waiting until it is fully loaded. */
public class ImageLoader {
	/** Returns a TYPE_INT_ARGB copy; throws if the image fails to load. */
	public static BufferedImage createImage(Image image) throws InterruptedException {
		// -1, -1 takes the whole image. With true the pixels come as default-RGB ints, so
		// getPixels gives an int[].
		PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
		// grabPixels returns false when loading fails or is aborted. A width still negative means
		// the size never became known.
		if (!pg.grabPixels() || pg.getWidth() < 0) throw new IllegalStateException("The image could not be loaded (status " + pg.getStatus() + ").");
		int w = pg.getWidth(), h = pg.getHeight();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, w, h, (int[]) pg.getPixels(), 0, w);
		return bi;
	}
}
