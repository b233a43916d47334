package com.t4l.image;

import java.awt.image.BufferedImage;

/**
 * A TYPE_INT_ARGB image whose data is premultiplied from the start, so ImageUtilities.coerceImage
 * leaves it alone while getType() still reports TYPE_INT_ARGB for the image pool.
 */
public class CoercedBufferedImage extends BufferedImage {
	/** Debug mark: set while the image is checked out of the pool (ImageFactory clears it). */
	boolean fromCheckOut;

	public CoercedBufferedImage(int width, int height) {
		super(width, height, TYPE_INT_ARGB);
		// This is done in the constructor while every pixel is still zero, so no pixel value is
		// rescaled.
		coerceData(true);
	}

	public void setImageIsFromCheckOut(boolean b) {
		fromCheckOut = b;
	}
}
