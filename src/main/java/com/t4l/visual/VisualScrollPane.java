package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

/**
 * A scrolling text box: its child 0, a VisualTextBox, is shown clipped to the bounds and moved up
 * by the value "scroll"; a bar on the right shows the visible part.
 */
public class VisualScrollPane extends VisualMember {
	private static final long serialVersionUID = 1L;

	VisualScrollPane(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(tag, resources, pm);
	}

	public String getXMLObjectType() {
		return "scrollpane";
	}

	public boolean getAllowsChildren() {
		return true;
	}

	protected Shape getLocalShape() {
		return getRect("bounds");
	}

	protected void paintContent(Graphics2D g, AffineTransform t, boolean highQuality) {
	}

	protected void paintChildren(Graphics2D g, boolean highQuality) {
		Rectangle2D b = getRect("bounds");
		double scroll = getDouble("scroll", 0);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(b);
		// The clip is set before the translation, so it stays on the bounds while the content
		// moves up by scroll.
		g2.translate(0, -scroll);
		super.paintChildren(g2, highQuality);
		g2.dispose();
		if (getRealChildCount() > 0) {
			// h is the content height measured from the top of the bounds. There is no bar when
			// the content fits.
			double h = ((VisualMember) getChildAt(0)).getBounds(true).getMaxY() - b.getY();
			if (h > b.getHeight()) {
				g.setColor(new Color(0, 0, 0, 96));
				// Bar position and length are proportional: bounds 100 high, content 400 and
				// scroll 150 give a bar from 37.5 to 62.5 below the top.
				g.fill(new Rectangle2D.Double(b.getMaxX() - 4, b.getY() + b.getHeight() * scroll / h, 4, b.getHeight() * b.getHeight() / h));
			}
		}
	}
}
