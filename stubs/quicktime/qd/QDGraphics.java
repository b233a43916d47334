/*
 * Stand-in for QuickTime for Java (no native engine here): an off-screen graphics world.
 */
package quicktime.qd;

import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.QTObject;

/** An off-screen picture of 32-bit pixels that a grabber draws into. */
public class QDGraphics extends QTObject {
	private BufferedImage image;

	/**
	 * pixelFormat is ignored here; QuickTime makes the GWorld in that format.
	 */
	public QDGraphics(int pixelFormat, QDRect r) throws QTException {
		image = new BufferedImage(Math.max(1, r.getWidth()), Math.max(1, r.getHeight()),
				BufferedImage.TYPE_INT_RGB);
	}

	/** The pixels themselves (not a copy). */
	public BufferedImage getImage() {
		return image;
	}
}
