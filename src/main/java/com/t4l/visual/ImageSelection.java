package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * The marquee selection of a VisualImage, as its child: a region (value "selection area") and the
 * pixels lifted from the image under it. They float, and may be moved or transformed, until
 * commit() writes them back. Its coordinates are those of the image; its transform moves the
 * floating pixels. Property listeners hear "selection area" and "transform".
 */
public class ImageSelection extends VisualImage {
	private static final long serialVersionUID = 1L;

	/** For a clone, the transform of the image it was taken from. */
	transient AffineTransform origin;

	public ImageSelection() {
		// A new selection has empty bounds, no region and no pixels.
		setBounds(new Rectangle());
	}

	ImageSelection(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(tag, resources, pm);
	}

	public String getXMLObjectType() {
		return "selection";
	}

	public Object clone() {
		ImageSelection c = (ImageSelection) super.clone();
		// Taken from the parent now, as the clone itself has no parent.
		c.origin = getParent() instanceof VisualMember ? ((VisualMember) getParent()).getTransform() : origin;
		return c;
	}

	private VisualImage parent() {
		// Null without a parent; a parent that is not a VisualImage throws ClassCastException.
		return (VisualImage) getParent();
	}

	/** The region, before the transform; null when empty. */
	public Shape getShape() {
		Object v = getValue("selection area");
		return v == null ? null : decodeShape(v.toString());
	}

	public void setShape(Shape s) {
		setValue("selection area", s == null ? null : encodeShape(s), false);
	}

	/** The region where it is now, in the image's coordinates. */
	public Area getShapeArea() {
		Shape s = getShape();
		// An empty Area rather than null, so callers can add and subtract directly.
		return s == null ? new Area() : new Area(getTransform().createTransformedShape(s));
	}

	public boolean hasShape() {
		Shape s = getShape();
		// A region with empty bounds counts as none.
		return s != null && !s.getBounds2D().isEmpty();
	}

	protected Shape getLocalShape() {
		Shape s = getShape();
		// Without a region the bounds rectangle stands for it.
		return s == null ? getRect("bounds") : s;
	}

	/** Adds s, in the page's coordinates, and lifts the pixels under it. */
	public void addShape(Shape s) {
		// The current region, moved by the transform, is read before commit writes the pixels
		// back; select then lifts pixels for old and new parts together.
		Area a = getShapeArea();
		commit();
		// From the page's coordinates into the image's through the inverse of the image's
		// transform.
		a.add(new Area(inverse(parent().getTransform()).createTransformedShape(s)));
		select(a);
	}

	/** Selects the whole image except old (image coordinates). */
	public void invert(Area old) {
		Area a = new Area(parent().getLocalShape());
		if (old != null)
			a.subtract(old);
		// Commit first, so pixels lifted earlier are back in the image before the new region takes
		// them.
		commit();
		select(a);
	}

	public void selectAll() {
		commit();
		select(new Area(parent().getLocalShape()));
	}

	/** Makes a (image coordinates) the selection and lifts the visible pixels under it out of the image. */
	private void select(Area a) {
		VisualImage p = parent();
		BufferedImage src = p.getBufferedImage();
		AffineTransform pt = p.getPixelTransform();
		// Into pixel coordinates of the image's buffer.
		Area px = new Area(inverse(pt).createTransformedShape(a));
		// The clipping area is left out of what is lifted.
		if (p.getClipping() != null)
			px.subtract(new Area(p.getClipping()));
		// Cut to the buffer; e.g. a region from x -5 to 20 on a 16 px wide image gives x 0 to 16.
		Rectangle r = px.getBounds().intersection(new Rectangle(0, 0, src.getWidth(), src.getHeight()));
		// Reset first, so the new region is not moved by an old transform.
		setTransform(new AffineTransform());
		setShape(a.isEmpty() ? null : a);
		// Nothing to lift, so the region set above is cleared as well.
		if (r.isEmpty()) {
			clear();
			return;
		}
		BufferedImage img = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// Offset so img holds just the rectangle r.
		g.translate(-r.x, -r.y);
		g.clip(px);
		g.drawImage(src, 0, 0, null);
		g.dispose();
		g = src.createGraphics();
		// Clear leaves the lifted pixels transparent in the image; until commit they show only in
		// the selection.
		g.setComposite(AlphaComposite.Clear);
		g.fill(px);
		g.dispose();
		p.changed();
		setImage(img);
		// The pixel rectangle mapped back through the pixel transform gives bounds in the image's
		// coordinates.
		setRect("bounds", pt.createTransformedShape(r).getBounds2D());
	}

	/** Writes the floating pixels, where they are now, into the image, which shows them again there. */
	public void commit() {
		VisualImage p = parent();
		BufferedImage img = getBufferedImage();
		if (img == null || p == null)
			return;
		// Applied right to left: the selection's pixel transform, its own transform, then into the
		// image's pixels, placing the floating pixels where they now sit.
		AffineTransform t = inverse(p.getPixelTransform());
		t.concatenate(getTransform());
		t.concatenate(getPixelTransform());
		Graphics2D g = p.getBufferedImage().createGraphics();
		g.setRenderingHints(qualityHints);
		g.drawImage(img, t, null);
		g.dispose();
		p.changed();
		// The clipping loses the area just written, so those pixels show.
		if (p.getClipping() != null) {
			Area c = new Area(p.getClipping());
			c.subtract(new Area(t.createTransformedShape(new Rectangle(0, 0, img.getWidth(), img.getHeight()))));
			p.setClipping(c);
		}
	}

	/** Empties the selection: no region, no floating pixels (unlike VisualImage.clear, which erases). */
	public void clear() {
		setImage(null);
		setBounds(new Rectangle());
		setTransform(new AffineTransform());
		setShape(null);
	}

	/** Bakes the transform into the floating pixels and the region; the transform becomes the identity. */
	public void commitTransform() {
		BufferedImage img = getBufferedImage();
		// Read with the old transform, before it is reset below.
		Area a = getShapeArea();
		if (img != null) {
			AffineTransform t = getTransform();
			t.concatenate(getPixelTransform());
			Rectangle r = t.createTransformedShape(new Rectangle(0, 0, img.getWidth(), img.getHeight())).getBounds();
			// At least 1 by 1, as BufferedImage throws IllegalArgumentException for a zero size.
			BufferedImage out = new BufferedImage(Math.max(1, r.width), Math.max(1, r.height), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHints(qualityHints);
			// Draws the transformed pixels with r's corner at 0,0; setBounds(r) puts them back
			// where they were.
			g.translate(-r.x, -r.y);
			g.drawImage(img, t, null);
			g.dispose();
			setImage(out);
			setBounds(r);
		}
		setTransform(new AffineTransform());
		setShape(a.isEmpty() ? null : a);
	}

	/** Takes the region, pixels and transform of another selection (a pasted one). */
	public void assign(ImageSelection o) {
		// No commit here: pixels this selection held are not written back before being replaced.
		setImage(o.getBufferedImage() == null ? null : argb(o.getBufferedImage()));
		setRect("bounds", o.getRect("bounds"));
		setTransform(o.getTransform());
		setShape(o.getShape());
	}
}
