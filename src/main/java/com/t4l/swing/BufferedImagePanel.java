package com.t4l.swing;

import com.t4l.awt.Paintable;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A zoomable, pannable view of an image (none when null). With setPaintingPaintable(true) it
 * shows its Paintable instead.
 */
public class BufferedImagePanel extends ScrollablePreview {
	private BufferedImage image;
	private Paintable paintable;
	private boolean paintingPaintable;

	public BufferedImagePanel(BufferedImage image) {
		this.image = image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		repaint();
	}

	public void setPaintable(Paintable p) {
		paintable = p;
		repaint();
	}

	public void setPaintingPaintable(boolean b) {
		paintingPaintable = b;
		repaint();
	}

	/** True when the content size comes from the Paintable (shown, or standing in for a missing image). */
	private boolean sizedByPaintable() {
		return paintable != null && (paintingPaintable || image == null);
	}

	protected int getContentWidth() {
		// Zero when there is neither an image nor a Paintable.
		return sizedByPaintable() ? paintable.getWidth() : image == null ? 0 : image.getWidth();
	}

	protected int getContentHeight() {
		return sizedByPaintable() ? paintable.getHeight() : image == null ? 0 : image.getHeight();
	}

	protected void paintContent(Graphics2D g) {
		// With painting off and no image, the Paintable still sizes the view but nothing is drawn.
		if (paintingPaintable && paintable != null)
			paintable.paint(g, true);
		else if (image != null)
			g.drawImage(image, 0, 0, null);
	}
}
