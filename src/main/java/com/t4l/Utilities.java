package com.t4l;

import java.awt.Canvas;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

/** Image helpers used at start-up. */
public class Utilities {

	/** Loads the image at url and waits until it is complete, so its size is known. */
	public static Image loadImage(URL url) {
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		MediaTracker tracker = new MediaTracker(new Canvas());
		tracker.addImage(image, 0);
		try {
			// Blocks the caller until loading ends; an interrupt ends the wait and returns the
			// image possibly incomplete.
			tracker.waitForAll();
		} catch (InterruptedException e) {
		}
		return image;
	}

	/** Returns image itself if it is a BufferedImage, otherwise an ARGB copy of it. */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image instanceof BufferedImage) {
			return (BufferedImage) image;
		}
		// The image must be fully loaded: a width or height still unknown reads as -1, and the
		// constructor then throws.
		BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
