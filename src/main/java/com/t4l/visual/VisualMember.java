package com.t4l.visual;

import com.t4l.awt.HasTransparency;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * An object on a page: an image, shape, text box or container. It has a transform from its own
 * coordinates into its parent's, an opacity and an optional drop shadow.
 */
public abstract class VisualMember extends VisualComponent implements HasTransparency {
	private static final long serialVersionUID = 1L;

	/** When false, members other than containers refuse children dropped on them. */
	public static boolean ALWAYS_ACCEPT_CHILDREN = true;
	/** The "name" of a library item being dragged; read and cleared on the drop. */
	public static Hashtable DRAG_HASHTABLE = new Hashtable();

	/** The XML types of the members (each class returns its own from getXMLObjectType). */
	private static final String[] TYPES = { "image", "shape", "text", "group", "scrollpane", "selection" };
	private static final String[] PREVIEWS = { "large_preview.png", "preview.png" };
	/**
	 * Black at alpha 80 of 255.
	 */
	private static final Color SHADOW = new Color(0, 0, 0, 80);

	public VisualMember() {
	}

	/** Reads the keys and children of the member's XML tag. */
	protected VisualMember(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		loadKeys(tag, resources);
		readChildren(this, tag, resources, pm, null, false);
	}

	/** The geometry in this member's own coordinates, before its transform. */
	protected abstract Shape getLocalShape();

	/** Paints this member's own content in its parent's coordinates; t is its transform. */
	protected abstract void paintContent(Graphics2D g, AffineTransform t, boolean highQuality);

	public boolean getAllowsChildren() {
		return ALWAYS_ACCEPT_CHILDREN;
	}

	// factories

	/**
	 * Makes members from a member, a member array, an image, a string (a text box), a File or URL
	 * of an image or saved document, or a list or array of those.
	 */
	public static VisualMember[] createVisualMember(Object src, FeedbackMonitor pm) throws Exception {
		if (src instanceof VisualMember)
			return new VisualMember[] { (VisualMember) src };
		if (src instanceof VisualMember[])
			return (VisualMember[]) src;
		if (src instanceof Image)
			return new VisualMember[] { new VisualImage(ImageUtilities.createBufferedImage((Image) src)) };
		if (src instanceof String)
			return new VisualMember[] { new VisualTextBox((String) src, false) };
		if (src instanceof List || src instanceof Object[]) {
			// Lists and arrays are flattened recursively, keeping their order.
			Object[] a = src instanceof List ? ((List) src).toArray() : (Object[]) src;
			Vector v = new Vector();
			for (int i = 0; i < a.length; i++)
				v.addAll(Arrays.asList(createVisualMember(a[i], pm)));
			return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
		}
		VisualMember m;
		String name;
		if (src instanceof File) {
			File f = (File) src;
			name = f.getName();
			// A .xml suffix is parsed as a plain document. Other files are tried as a zipped
			// document, then as an image.
			if (MiscIO.getSuffix(name).equalsIgnoreCase("xml"))
				m = readDocument(new XMLParser(f).getTags(), null, pm);
			else if (XMLZipReader.getFileType(f) != null) {
				XMLZipReader r = new XMLZipReader(f, pm, PREVIEWS, true, null);
				r.read();
				m = readDocument(r.getMainTag(), r.resourceMap, pm);
			} else
				m = new VisualImage(ImageUtilities.createBufferedImage(f));
		} else if (src instanceof URL) {
			URL u = (URL) src;
			// The last path segment; a URL ending in '/' gives an empty name.
			name = u.getPath().substring(u.getPath().lastIndexOf('/') + 1);
			// Image URLs are read directly; anything else is read as a zipped document.
			if (ImageUtilities.accepts(u))
				m = new VisualImage(ImageUtilities.createBufferedImage(u, pm));
			else {
				XMLZipReader r = new XMLZipReader(u, -1, pm, PREVIEWS, null);
				r.read();
				m = readDocument(r.getMainTag(), r.resourceMap, pm);
			}
		} else
			throw new IllegalArgumentException("Unsupported object: " + src.getClass().getName());
		// A member that already has a name keeps it; otherwise it takes the file name without its
		// suffix.
		if (m.getName() == null)
			m.setName(MiscIO.getFileNameWithoutSuffix(name));
		return new VisualMember[] { m };
	}

	/** The member a parsed document holds; a page (the first one of a movie or chapter) becomes one member. */
	private static VisualMember readDocument(XMLTag main, Hashtable resources, FeedbackMonitor pm) {
		VisualComponent c = readFirst(main, resources, pm);
		return c instanceof VisualCanvas ? ((VisualCanvas) c).convertToVisualMember(true) : (VisualMember) c;
	}

	/** Reads the first page or member of a parsed document (xml/document/...); null if it has none. */
	static VisualComponent readFirst(XMLTag main, Hashtable resources, FeedbackMonitor pm) {
		// main must hold xml/document tags.
		XMLTag t = find(main.getTag("xml").getTag("document"));
		if (t == null)
			return null;
		if (t.getTag("type").getValue().equalsIgnoreCase("canvas"))
			return new VisualCanvas(t, resources, false, pm, null);
		return createVisualMember(t, resources, pm);
	}

	private static XMLTag find(XMLTag t) {
		XMLTag type = t.getTag("type");
		// Searches depth first, through "child" tags only. The first tag whose type is a page or a
		// member type wins.
		if (type != null && (type.getValue().equalsIgnoreCase("canvas") || supportsXMLType(type.getValue())))
			return t;
		for (int i = 0; i < t.getTagCount(); i++) {
			XMLTag f = t.getTag(i).getName().equalsIgnoreCase("child") ? find(t.getTag(i)) : null;
			if (f != null)
				return f;
		}
		return null;
	}

	/** Builds the member class named by the tag's type. */
	public static VisualMember createVisualMember(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		// The type is matched case-insensitively, as supportsXMLType does. The order of TYPES must
		// match these branches.
		String type = tag.getTag("type").getValue().toLowerCase();
		if (type.equals(TYPES[0]))
			return new VisualImage(tag, resources, pm);
		if (type.equals(TYPES[1]))
			return new VisualShape(tag, resources, pm);
		if (type.equals(TYPES[2]))
			return new VisualTextBox(tag, resources, pm);
		if (type.equals(TYPES[3]))
			return new VisualGroup(tag, resources, pm);
		if (type.equals(TYPES[4]))
			return new VisualScrollPane(tag, resources, pm);
		if (type.equals(TYPES[5]))
			return new ImageSelection(tag, resources, pm);
		throw new IllegalArgumentException("Unexpected member type: \"" + type + "\"");
	}

	public static boolean supportsXMLType(String type) {
		for (int i = 0; i < TYPES.length; i++)
			if (TYPES[i].equalsIgnoreCase(type))
				return true;
		return false;
	}

	// geometry

	/** The same as getBounds(true). */
	public Rectangle2D getBounds() {
		return getBounds(true);
	}

	/** The bounds in the parent's coordinates (transformed), or in the member's own. */
	public Rectangle2D getBounds(boolean transformed) {
		Shape s = getLocalShape();
		// Transformed bounds enclose the transformed shape, so a rotated member's box is larger
		// than its outline.
		return (transformed ? getTransform().createTransformedShape(s) : s).getBounds2D();
	}

	/** The outline in the parent's coordinates. */
	public Shape getOutline() {
		return getTransform().createTransformedShape(getLocalShape());
	}

	/** Whether p (parent's coordinates) is on what this member paints (exact) or in its bounds. */
	public boolean contains(Point2D p, boolean exact) {
		if (!exact)
			return getBounds(true).contains(p);
		try {
			// A member whose transform cannot be inverted (scaled to zero) is never hit.
			return hits(getTransform().inverseTransform(p, null));
		} catch (NoninvertibleTransformException e) {
			return false;
		}
	}

	/** Whether p, in this member's own coordinates, is on what it paints. */
	protected boolean hits(Point2D p) {
		return getLocalShape().contains(p);
	}

	public boolean intersects(Rectangle2D r) {
		return getOutline().intersects(r);
	}

	// transform

	/** A copy of the transform from this member's coordinates to its parent's. */
	public AffineTransform getTransform() {
		double[] a = getNumbers("transform");
		// With no stored value the transform is identity. Each call builds a new object, so
		// callers may change the result.
		return a == null ? new AffineTransform() : new AffineTransform(a);
	}

	/** Sets the transform; property listeners hear "transform". */
	public void setTransform(AffineTransform t) {
		double[] a = new double[6];
		t.getMatrix(a);
		setNumbers("transform", a, false);
	}

	/** Applies t after the current transform, in the parent's coordinates. */
	public void transform(AffineTransform t) {
		AffineTransform m = getTransform();
		// preConcatenate applies t after the current transform, in the parent's coordinates;
		// concatenate would apply it inside the member.
		m.preConcatenate(t);
		setTransform(m);
	}

	public void translate(double dx, double dy) {
		transform(AffineTransform.getTranslateInstance(dx, dy));
	}

	/** The rotation in degrees. */
	public float getRotation() {
		AffineTransform t = getTransform();
		// This is the direction of the transformed x axis; with shear or unequal scaling it is
		// that axis only.
		return (float) Math.toDegrees(Math.atan2(t.getShearY(), t.getScaleX()));
	}

	/** The part of a drag offset dx that keeps this member inside its page. */
	public double getDX(double dx) {
		VisualCanvas c = getCanvas();
		return c == null ? dx : limit(dx, getBounds().getMinX(), getBounds().getMaxX(), c.getWidth());
	}

	public double getDY(double dy) {
		VisualCanvas c = getCanvas();
		return c == null ? dy : limit(dy, getBounds().getMinY(), getBounds().getMaxY(), c.getHeight());
	}

	/**
	 * The far edge is clamped first, then the near one, so a member wider than the page ends with
	 * its near edge at 0. With min 10, max 90 and size 100, d = 20 gives 10 and d = -15 gives -10.
	 */
	private static double limit(double d, double min, double max, double size) {
		if (max + d > size)
			d = size - max;
		if (min + d < 0)
			d = -min;
		return d;
	}

	/** The siblings linked to this member; they move along with it. */
	public Object[] getSoftLinks() {
		Vector v = new Vector();
		if (getParent() instanceof VectorSelectableNode) {
			Object[] a = ((VectorSelectableNode) getParent()).getChildArray();
			for (int i = 0; i < a.length; i++)
				if (a[i] instanceof VisualComponent && ((VisualComponent) a[i]).getLink() == this)
					v.add(a[i]);
		}
		return v.toArray();
	}

	/** The filters applied to this member's image; none in this model, so members that paint their own children are containers only. */
	public Object[] getImageFilter() {
		return new Object[0];
	}

	// appearance

	/** False when the member paints nothing (fully transparent). */
	public boolean isVisible() {
		return getAlpha() > 0;
	}

	/** The opacity, 0 to 1. */
	public float getAlpha() {
		return (float) getDouble("alpha", 1);
	}

	public void setAlpha(float a) {
		// Full opacity is stored as no value, so it is the default and is not saved.
		setValue("alpha", a == 1 ? null : new Float(a), true);
	}

	public boolean isShadowActive() {
		return is("shadow", false);
	}

	public void setShadowActive(boolean b) {
		// Off is stored as no value.
		setValue("shadow", b ? Boolean.TRUE : null, true);
	}

	/** Paints with the member's opacity, shadow and transform; see VisualComponent.paint. */
	public void paint(Graphics2D g, boolean highQuality, boolean paintChildren) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (highQuality)
				g2.setRenderingHints(qualityHints);
			float a = getAlpha();
			// Multiplies into an opacity already set on g, so a member at 0.5 inside a container
			// at 0.5 paints at 0.25.
			if (g2.getComposite() instanceof AlphaComposite)
				a *= ((AlphaComposite) g2.getComposite()).getAlpha();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a));
			AffineTransform t = getTransform();
			if (isShadowActive()) {
				g2.setPaint(SHADOW);
				// The shadow is the outline offset by 5 units down and right in the parent's
				// coordinates, so the offset does not rotate or scale with the member.
				g2.fill(AffineTransform.getTranslateInstance(5, 5).createTransformedShape(t.createTransformedShape(getLocalShape())));
			}
			paintContent(g2, t, highQuality);
			if (paintChildren) {
				// Children are in this member's coordinates, so they get its transform here.
				// paintContent gets t instead and applies it itself.
				g2.transform(t);
				paintChildren(g2, highQuality);
			}
		} finally {
			g2.dispose();
		}
	}

	/** Paints the children; g is in this member's coordinates. */
	protected void paintChildren(Graphics2D g, boolean highQuality) {
		for (int i = 0; i < getRealChildCount(); i++)
			((VisualComponent) getChildAt(i)).paint(g, highQuality, true);
	}
}
