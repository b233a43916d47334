package com.t4l.visual.job;

import com.t4l.job.Job;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 * Trims an image's pixels to the part that can still be seen: on its page, not erased and not
 * fully transparent. Nothing changes on the page. The pixels are scanned in the background; the
 * image is cropped on the event thread, unless its pixels were changed meanwhile or it holds
 * floating selected pixels.
 */
public class CropJob extends Job {

	private final VisualImage image;

	public CropJob(VisualImage image) {
		this.image = image;
	}

	/** Housekeeping. */
	public int getPriority() {
		return 0;
	}

	public void run() {
		final BufferedImage img = image.getBufferedImage();
		VisualCanvas canvas = image.getCanvas();
		// There is nothing to trim without pixels or a canvas, or while lifted pixels float.
		if (img == null || canvas == null || floating())
			return;
		AffineTransform t = image.getPixelTransform();
		// t maps image pixels to the canvas. The pixel transform comes first, then each enclosing
		// member's transform, working outward.
		for (TreeNode n = image; n instanceof VisualMember; n = n.getParent())
			t.preConcatenate(((VisualMember) n).getTransform());
		Area a;
		try {
			// The page mapped back into pixel space. If that mapping cannot be inverted, nothing
			// is trimmed.
			a = new Area(t.createInverse().createTransformedShape(canvas.getBounds()));
		} catch (NoninvertibleTransformException e) {
			return;
		}
		if (image.getClipping() != null)
			a.subtract(new Area(image.getClipping()));
		// Only pixels inside both the visible area's bounds and the image are scanned.
		Rectangle r = a.getBounds().intersection(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
		int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, x1 = -1, y1 = -1;
		// A pixel counts when its alpha byte is not zero. x1 stays -1 when none does.
		for (int y = r.y; y < r.y + r.height; y++)
			for (int x = r.x; x < r.x + r.width; x++)
				if ((img.getRGB(x, y) >>> 24) != 0) {
					x0 = Math.min(x0, x);
					x1 = Math.max(x1, x);
					y0 = Math.min(y0, y);
					y1 = Math.max(y1, y);
				}
		// nothing visible is left as it is: the image keeps its size and place
		if (x1 < 0 || (x1 - x0 + 1 == img.getWidth() && y1 - y0 + 1 == img.getHeight()))
			return;
		final Rectangle c = new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The crop goes ahead only if the same BufferedImage object is still in place and
				// nothing floats.
				if (image.getBufferedImage() == img && !floating())
					image.crop(c);
			}
		});
	}

	/** True while the image's selection holds lifted pixels, which could later be written outside the kept part. */
	private boolean floating() {
		TreeNode s = image.getChildAt(0);
		return s instanceof ImageSelection && ((ImageSelection) s).getBufferedImage() != null;
	}
}
