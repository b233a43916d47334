package com.t4l.visual;

import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Hashtable;

/**
 * A bitmap on a page. Its pixels fill its bounds (in its own coordinates) and are saved as a PNG
 * file whose URL is the value "image"; cache() keeps them only there. The "clipping" value is
 * the region, in pixel coordinates, hidden by erasing. Its children are the ImageSelections of
 * the marquee tools.
 */
public class VisualImage extends VisualMember {
	private static final long serialVersionUID = 1L;

	private transient BufferedImage image, preview;
	/** True while the pixels differ from the saved file. */
	private transient boolean dirty;

	public VisualImage(BufferedImage img) {
		setImage(img);
		setBounds(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
	}

	/** A standalone image of a selection's floating pixels, placed where they show on the page. */
	public VisualImage(ImageSelection sel) {
		this(argb(sel.getBufferedImage()));
		setRect("bounds", sel.getRect("bounds"));
		// The selection shows on the page through its parent's transform followed by its own. A
		// selection with no member parent falls back to its origin, or to no transform at all.
		AffineTransform t = sel.getParent() instanceof VisualMember ? ((VisualMember) sel.getParent()).getTransform()
				: sel.origin != null ? new AffineTransform(sel.origin) : new AffineTransform();
		t.concatenate(sel.getTransform());
		setTransform(t);
		setAlpha(sel.getAlpha());
		setName(sel.getName());
	}

	VisualImage() {
	}

	VisualImage(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(tag, resources, pm);
	}

	public String getXMLObjectType() {
		return "image";
	}

	/** The pixels (loaded again if cached); null for an empty selection. */
	public BufferedImage getBufferedImage() {
		// The pixels are read back from the saved file after cache() has dropped them.
		if (image == null && getValue("image") != null)
			image = readImage((URL) getValue("image"));
		return image;
	}

	void setImage(BufferedImage img) {
		image = img;
		if (img == null)
			setValue("image", null, true); // else getBufferedImage would read the old file back
		changed();
	}

	/** Marks the pixels as changed. */
	void changed() {
		dirty = true;
		preview = null;
	}

	/** Writes changed pixels to a new file. */
	private void flush() {
		// With no pixels the value is removed, so getBufferedImage returns null rather than
		// reading an earlier file.
		if (dirty)
			setValue("image", image == null ? null : writeImage(image), true);
		dirty = false;
	}

	public void cache() {
		// Changes are written first, because once the pixels are dropped getBufferedImage can only
		// read the file back.
		flush();
		image = null;
		preview = null;
		super.cache();
	}

	public void uncache() {
		// Loads the pixels before the rest is uncached.
		getBufferedImage();
		super.uncache();
	}

	public void writeXML(PrintWriter out, ResourceManager rm) {
		// The XML holds only the "image" URL, so changed pixels must be written before it is
		// saved.
		flush();
		super.writeXML(out, rm);
	}

	/** Serialization first writes changed pixels, so the serialized "image" value is current. */
	protected Object writeReplace() {
		flush();
		return this;
	}

	public Object clone() {
		// Writing first means the values the clone copies already name a file holding the current
		// pixels.
		flush();
		VisualImage c = (VisualImage) super.clone();
		c.image = image == null ? null : argb(image);
		return c;
	}

	public void setBounds(Rectangle r) {
		setRect("bounds", r);
	}

	protected Shape getLocalShape() {
		return getRect("bounds");
	}

	/** The region, in pixel coordinates, hidden by erasing; null when nothing is. */
	public Shape getClipping() {
		Object v = getValue("clipping");
		return v == null ? null : decodeShape(v.toString());
	}

	void setClipping(Area a) {
		setValue("clipping", a == null || a.isEmpty() ? null : encodeShape(a), true);
	}

	/** Maps pixel coordinates into this image's own coordinates. */
	public AffineTransform getPixelTransform() {
		Rectangle2D b = getRect("bounds");
		BufferedImage img = getBufferedImage();
		AffineTransform t = AffineTransform.getTranslateInstance(b.getX(), b.getY());
		// Bounds size over pixel size: bounds 200 wide over a 400-pixel image scale by 0.5. This
		// needs pixels; with none, img is null here.
		t.scale(b.getWidth() / img.getWidth(), b.getHeight() / img.getHeight());
		return t;
	}

	/** Keeps only the pixels in r (pixel coordinates); what is left stays where it was on the page. */
	public void crop(Rectangle r) {
		BufferedImage img = getBufferedImage();
		// The crop rectangle goes through the old pixel transform, so what is left stays in place.
		// For bounds (0,0,200,200) over 400x400 pixels, r = (100,100,200,200) gives bounds
		// (50,50,100,100).
		setRect("bounds", getPixelTransform().createTransformedShape(r).getBounds2D());
		// The clipping is in pixel coordinates, so it moves by the crop origin.
		if (getClipping() != null)
			setClipping(new Area(AffineTransform.getTranslateInstance(-r.x, -r.y).createTransformedShape(getClipping())));
		// This comes last, because getPixelTransform above must still see the old pixel size.
		setImage(argb(img.getSubimage(r.x, r.y, r.width, r.height)));
	}

	/** Takes the values and pixels of o, an earlier clone of this image, leaving the children alone (for undo). */
	public void restore(VisualImage o) {
		// The table is copied, so later edits to this image leave o's values as they were.
		values = (Hashtable) o.values.clone();
		image = o.image == null ? null : argb(o.image);
		// o was written out when it was cloned, so its "image" value already matches these pixels.
		dirty = false;
		preview = null;
	}

	static AffineTransform inverse(AffineTransform t) {
		try {
			return t.createInverse();
		} catch (NoninvertibleTransformException e) {
			// A transform that cannot be inverted, such as bounds of zero width, becomes an
			// unchecked error.
			throw new IllegalStateException(e.getMessage());
		}
	}

	/** Erases (hides) everything outside the current selection, the child ImageSelection. */
	public void clear() {
		ImageSelection s = getChildAt(0) instanceof ImageSelection ? (ImageSelection) getChildAt(0) : null;
		if (s == null || !s.hasShape())
			return;
		BufferedImage img = getBufferedImage();
		// Hidden is the whole image minus the selection's shape (mapped from this image's
		// coordinates into pixels), added to what was hidden before.
		Area a = new Area(new Rectangle(0, 0, img.getWidth(), img.getHeight()));
		a.subtract(new Area(inverse(getPixelTransform()).createTransformedShape(s.getShapeArea())));
		if (getClipping() != null)
			a.add(new Area(getClipping()));
		setClipping(a);
	}

	/** Rebuilds the reduced copy painted while editing, made when the pixels far exceed their size on the page; force rebuilds an existing one. */
	public void resampleCachedPreview(boolean force) {
		BufferedImage img = getBufferedImage();
		if (img == null || (preview != null && !force))
			return;
		AffineTransform t = getTransform();
		t.concatenate(getPixelTransform());
		// k is twice the linear scale from pixels into the parent's coordinates (the root of the
		// area scale). A preview is made only when k < 1, so 1000 pixels shown 100 wide give k =
		// 0.2 and a preview 200 wide.
		double k = 2 * Math.sqrt(Math.abs(t.getDeterminant()));
		int w = (int) Math.ceil(img.getWidth() * k), h = (int) Math.ceil(img.getHeight() * k);
		// The old preview is dropped first, so an image scaled up no longer keeps one.
		preview = null;
		if (k < 1 && w > 0 && h > 0) {
			preview = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = preview.createGraphics();
			g.setRenderingHints(qualityHints);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
		}
	}

	protected boolean hits(Point2D p) {
		Shape c = getClipping();
		// A point in an erased part misses, so a click reaches what lies below.
		return super.hits(p) && (c == null || !c.contains(inverse(getPixelTransform()).transform(p, null)));
	}

	protected void paintContent(Graphics2D g, AffineTransform t, boolean highQuality) {
		BufferedImage img = getBufferedImage();
		if (img == null)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.transform(t);
		// From here on it works in pixel coordinates, so the clipping applies directly.
		g2.transform(getPixelTransform());
		Rectangle r = new Rectangle(0, 0, img.getWidth(), img.getHeight());
		if (getClipping() != null) {
			Area a = new Area(r);
			a.subtract(new Area(getClipping()));
			g2.clip(a);
		}
		// The preview is drawn over r, the full pixel rectangle, covering the same area as the
		// image.
		if (!highQuality && preview != null)
			drawImage(g2, preview, r, null);
		else
			g2.drawImage(img, 0, 0, null);
		g2.dispose();
	}
}
