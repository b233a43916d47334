/*
 * Stand-in for QuickTime for Java (no native engine here): the video channel of a grabber.
 */
package quicktime.std.sg;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import quicktime.QTException;
import quicktime.qd.QDRect;

/** A camera that draws a test picture: colour bars, a moving bar and a frame counter. */
public class SGVideoChannel extends SGChannel {
	private static final Color[] BARS = { Color.white, Color.yellow, Color.cyan, Color.green,
			Color.magenta, Color.red, Color.blue };
	private QDRect bounds;
	private int frame;

	public SGVideoChannel(SequenceGrabber sg) throws QTException {
		super(sg, "Test Pattern Camera");
	}

	public void setBounds(QDRect r) throws QTException {
		bounds = r;
	}

	/** Draws the next frame into the grabber's graphics world, within the bounds. */
	void idle() {
		if (grabber.world == null)
			return;
		BufferedImage img = grabber.world.getImage();
		int w = bounds == null ? img.getWidth() : bounds.getWidth();
		int h = bounds == null ? img.getHeight() : bounds.getHeight();
		Graphics2D g = img.createGraphics();
		for (int i = 0; i < BARS.length; i++) {
			g.setColor(BARS[i]);
			g.fillRect(i * w / BARS.length, 0, (i + 1) * w / BARS.length - i * w / BARS.length, h);
		}
		g.setColor(Color.black);
		g.fillRect(frame * 4 % Math.max(w, 1), 0, Math.max(2, w / 40), h);
		g.fillRect(0, h - 18, w, 18);
		g.setColor(Color.white);
		g.drawString("Frame " + frame++, 4, h - 5);
		g.dispose();
	}
}
