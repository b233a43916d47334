/*
 * Feeds a Paintable's size and drawing to ScrollablePreview, which does the zooming and panning.
 * With no Paintable the content is 0 by 0, so the fitting magnification falls back to 1 and
 * nothing is drawn.
 */
package com.t4l.swing;

import com.t4l.awt.Paintable;

import java.awt.Graphics2D;

/** A zoomable, pannable view of a Paintable. */
public class ScrollablePaintable extends ScrollablePreview {
	private Paintable paintable;

	public ScrollablePaintable(Paintable p) {
		paintable = p;
	}

	public void setPaintable(Paintable p) {
		paintable = p;
		repaint();
	}

	protected int getContentWidth() {
		return paintable == null ? 0 : paintable.getWidth();
	}

	protected int getContentHeight() {
		return paintable == null ? 0 : paintable.getHeight();
	}

	protected void paintContent(Graphics2D g) {
		if (paintable != null)
			paintable.paint(g, true);
	}
}
