package com.t4l.animation;

import java.awt.image.BufferedImage;
import java.io.IOException;

/** The frames of a movie file, as images, for adding a movie as frames. */
public interface FrameImporter {
	/**
	 * Frames are numbered 0 to getFrameCount()-1 in getFrame and getFrameDuration.
	 */
	public int getFrameCount();

	/** The picture of frame i (from 0). */
	public BufferedImage getFrame(int i) throws IOException;

	/** How long frame i shows, in seconds. */
	public double getFrameDuration(int i);
}
