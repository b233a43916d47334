package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/** A Paintable showing one image at its own size; toolkits write the image itself. */
public class BufferedImagePaintable implements Paintable {
	/**
	 * Must not be null: getWidth and getHeight use it directly.
	 */
	public final BufferedImage image;

	public BufferedImagePaintable(BufferedImage image) {
		this.image = image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public void paint(Graphics g, boolean highQuality) {
		// The image is drawn at its own size, and highQuality makes no difference.
		g.drawImage(image, 0, 0, null);
	}
}
