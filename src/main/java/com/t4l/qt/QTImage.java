package com.t4l.qt;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import quicktime.qd.QDGraphics;

/** The picture a grabber draws into an off-screen QDGraphics, copied out as a BufferedImage. */
public class QTImage {
	QDGraphics gworld;
	BufferedImage image;

	public QTImage(Dimension size, QDGraphics gworld) {
		this.gworld = gworld;
		// The size is fixed here; getImage always draws the source at 0,0, so any part beyond this
		// size is cut off.
		image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
	}

	/** Copies the current pixels into this object's image and returns it (the same image each time). */
	public synchronized BufferedImage getImage() {
		Graphics2D g = image.createGraphics();
		// Each call redraws the one shared image, so every caller holding it sees the newest
		// picture.
		g.drawImage(gworld.getImage(), 0, 0, null);
		g.dispose();
		return image;
	}
}
