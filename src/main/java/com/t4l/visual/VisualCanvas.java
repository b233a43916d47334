package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageUtilities;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * One page (frame): a size with a unit and resolution, a background fill, a display time, guides
 * and the members on it. Its thumbnail is the transient value "thumbnail", so listeners hear when
 * it is refreshed.
 */
public class VisualCanvas extends VisualComponent implements Paintable {
	private static final long serialVersionUID = 1L;

	/** When false, only a page saved as the document itself gets the preview images. */
	public static boolean ALWAYS_INCLUDE_PREVIEW = true;

	private transient boolean cached;

	/** A page of width x height pixels; a null fill leaves it transparent. */
	public VisualCanvas(Paint fill, int width, int height) {
		setFill(fill);
		// Unit 0 is the unit pixels() converts to, so width and height are taken as pixels here.
		setDimensions2D(new MeasuredDimension2D(width, height, 0));
	}

	/** Reads a "canvas" tag (see ApplicationFrame.parse); with cache the loaded images are cached. */
	public VisualCanvas(XMLTag tag, Hashtable resources, boolean cache, FeedbackMonitor pm, Cancellable c) {
		loadKeys(tag, resources);
		// Previews loaded with the keys are dropped, and writeXML renders them again from the page
		// when it is saved.
		setValue("preview", null, true);
		setValue("large_preview", null, true);
		readChildren(this, tag, resources, pm, c, cache);
	}

	public String getXMLObjectType() {
		return "canvas";
	}

	// children

	/** Adds m on top; center puts it in the middle of the page. */
	public void add(VisualMember m, boolean center) {
		// Appending at the real child count puts m last, which is painted last and so lies on top.
		insert(m, getRealChildCount(), center);
	}

	public void insert(VectorSelectableNode child, int index, boolean center) {
		insert((MutableTreeNode) child, index);
		if (center && child instanceof VisualMember)
			center((VisualMember) child);
	}

	/** A copy of objs with this page's children first, in their order, then the other objects. */
	public Object[] sortChildren(Object[] objs) {
		// The caller's array is left as it is.
		Object[] r = objs.clone();
		Arrays.sort(r, new Comparator() {
			public int compare(Object a, Object b) {
				// Ranks are never negative, so the difference cannot overflow. Arrays.sort on
				// objects is stable, so objects that are not children keep their order.
				return rank(a) - rank(b);
			}
		});
		return r;
	}

	private int rank(Object o) {
		// TreeNode.getIndex gives -1 for a node that is not a child, and such objects rank last.
		int i = o instanceof TreeNode ? getIndex((TreeNode) o) : -1;
		return i == -1 ? Integer.MAX_VALUE : i;
	}

	/** Moves m so that it is centred on the page. */
	public void center(VisualMember m) {
		Rectangle2D b = m.getBounds();
		// E.g. a 640 x 480 page and a member centred at (100, 50) moves the member by (220, 190).
		m.translate(getWidth() / 2.0 - b.getCenterX(), getHeight() / 2.0 - b.getCenterY());
	}

	/** The top member at p (page coordinates), or null. */
	public VisualMember getMemberAt(Point2D p) {
		// Children are searched from the last one, which is painted on top.
		for (int i = getRealChildCount() - 1; i >= 0; i--)
			if (((VisualMember) getChildAt(i)).contains(p, true))
				return (VisualMember) getChildAt(i);
		return null;
	}

	/**
	 * Copies of the members as one member (a group, or the only member), to put on another page;
	 * with background the page's fill comes first as a rectangle.
	 */
	public VisualMember convertToVisualMember(boolean background) {
		VisualGroup g = new VisualGroup();
		// This is the same condition paint uses, so the copy looks like the page.
		if (background && isFillActive() && getFill() != null) {
			VisualShape s = new VisualShape(getBounds(), true);
			s.setFill(getFill());
			s.setStrokePaint(null);
			g.add(s);
		}
		for (int i = 0; i < getRealChildCount(); i++)
			g.add((MutableTreeNode) ((VisualMember) getChildAt(i)).clone());
		// A single member is taken out of the temporary group instead of being returned wrapped in
		// it.
		VisualMember m = g.getRealChildCount() == 1 ? (VisualMember) g.getChildAt(0) : g;
		m.removeFromParent();
		m.setName(getName());
		return m;
	}

	/** Applies t to every member, e.g. to scale the contents with the page. */
	public void transformContents(AffineTransform t) {
		for (int i = 0; i < getRealChildCount(); i++)
			((VisualMember) getChildAt(i)).transform(t);
	}

	// geometry

	/** The width in pixels. */
	public int getWidth() {
		return (int) Math.round(pixels().getWidth());
	}

	public int getHeight() {
		return (int) Math.round(pixels().getHeight());
	}

	/**
	 * getDimension2D returns a new object, so converting it to pixels at the page resolution
	 * leaves the stored size in its own unit.
	 */
	private MeasuredDimension2D pixels() {
		MeasuredDimension2D d = getDimension2D();
		d.setUnits(0, getResolution());
		return d;
	}

	/** The page, (0, 0, width, height). */
	public Rectangle2D getBounds() {
		return new Rectangle2D.Double(0, 0, getWidth(), getHeight());
	}

	public Shape getOutline() {
		return getBounds();
	}

	/** A new object holding the size in its unit. */
	public MeasuredDimension2D getDimension2D() {
		// The size is saved as "width height unit".
		double[] a = getNumbers("size");
		return new MeasuredDimension2D(a[0], a[1], (int) a[2]);
	}

	/** Sets the size; d is copied. */
	public void setDimensions2D(MeasuredDimension2D d) {
		// The size is stored as text, so later changes to d do not reach the page.
		setNumbers("size", new double[] { d.getWidth(), d.getHeight(), d.getUnits() }, true);
	}

	/** Pixels per inch. */
	public double getResolution() {
		return getDouble("resolution", 72);
	}

	public void setResolution(float r) {
		setValue("resolution", new Float(r), true);
	}

	// appearance

	public boolean isFillActive() {
		return is("fill active", true);
	}

	public void setFillActive(boolean b) {
		setValue("fill active", Boolean.valueOf(b), true);
	}

	public void setRulersVisible(boolean b) {
		setValue("rulers", Boolean.valueOf(b), true);
	}

	public Guides getGuides() {
		return new Guides(this);
	}

	/** Paints the whole page, members included. */
	public void paint(Graphics g, boolean highQuality) {
		paint((Graphics2D) g, highQuality, true);
	}

	/** Paints the fill, and the members (clipped to the page) when paintChildren. */
	public void paint(Graphics2D g, boolean highQuality, boolean paintChildren) {
		// Hints and clip go on a copy so the caller's Graphics is unchanged. The copy is disposed
		// at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		if (highQuality)
			g2.setRenderingHints(qualityHints);
		if (getFill() != null && isFillActive()) {
			g2.setPaint(getFill());
			g2.fill(getBounds());
		}
		// The fill lies exactly on the page, but members can reach past it, so they are clipped.
		g2.clip(getBounds());
		for (int i = 0; paintChildren && i < getRealChildCount(); i++)
			((VisualComponent) getChildAt(i)).paint(g2, highQuality, true);
		g2.dispose();
	}

	public boolean isConstrainingChildren() {
		return is("constrain children", false);
	}

	// navigation

	public VisualCanvas getNextCanvas() {
		return step(1);
	}

	public VisualCanvas getPreviousCanvas() {
		return step(-1);
	}

	/** The page d places away in document order, or null. */
	private VisualCanvas step(int d) {
		Vector v = new Vector();
		// Document order is the depth-first order in which collect walks from the root.
		collect(getRoot(), v);
		int i = v.indexOf(this) + d;
		// Without the contains test, a page missing from the list would get index -1 + 1 = 0, the
		// first page.
		return v.contains(this) && i >= 0 && i < v.size() ? (VisualCanvas) v.get(i) : null;
	}

	/** Adds the pages in and below n, in document order. */
	static void collect(TreeNode n, Vector v) {
		// A page ends the descent, so its members are not searched. Any other node must be a
		// VectorSelectableNode.
		if (n instanceof VisualCanvas)
			v.add(n);
		else
			for (int i = 0; i < ((VectorSelectableNode) n).getRealChildCount(); i++)
				if (n.getChildAt(i) instanceof VectorSelectableNode)
					collect(n.getChildAt(i), v);
	}

	/** The group holding this page, or null. */
	public VisualCanvasGroup getCanvasGroup() {
		return getParent() instanceof VisualCanvasGroup ? (VisualCanvasGroup) getParent() : null;
	}

	/** The outermost group above this page, or null. */
	public VisualCanvasGroup getVisualRoot() {
		VisualCanvasGroup g = null;
		// The loop keeps overwriting g, so the last group found going up is the outermost one.
		for (TreeNode n = getParent(); n != null; n = n.getParent())
			if (n instanceof VisualCanvasGroup)
				g = (VisualCanvasGroup) n;
		return g;
	}

	// timing

	/** The display time is cadence / time scale seconds. */
	public void setCadence(int ticks) {
		setValue("cadence", new Integer(ticks), true);
		// Group durations are cached, and this clears them for every group above the page.
		VisualCanvasGroup.changed(this);
	}

	public void setTimeScale(int timeScale) {
		setValue("time scale", new Integer(timeScale), true);
		VisualCanvasGroup.changed(this);
	}

	/** The display time in seconds (0.1 by default). */
	public double getDuration() {
		// E.g. cadence 30 and time scale 600 give 0.05 s. With neither set, 10 / 100 = 0.1 s.
		return getDouble("cadence", 10) / getDouble("time scale", 100);
	}

	// thumbnails and caching

	/**
	 * Refreshes the thumbnail (of size, or the group's thumbnail size when null), unless useCached
	 * and one exists, over background (may be null). Returns a pooled copy: hand it back with
	 * ImageUtilities.checkinImage.
	 */
	public BufferedImage getThumbnail(Dimension size, Color background, boolean useCached) {
		if (size == null)
			size = getThumbnailSize();
		BufferedImage t = (BufferedImage) getThumbnailState();
		// A stored thumbnail is reused only at the requested size. Otherwise it is rendered again
		// and stored.
		if (!useCached || t == null || t.getWidth() != size.width || t.getHeight() != size.height)
			setThumbnailState(t = render(this, size.width, size.height, background));
		// The caller gets a copy, so drawing on it or checking it in leaves the stored thumbnail
		// intact.
		BufferedImage copy = ImageUtilities.checkoutImage(t.getWidth(), t.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g = copy.createGraphics();
		g.drawImage(t, 0, 0, null);
		g.dispose();
		return copy;
	}

	private Dimension getThumbnailSize() {
		// The nearest group with a thumbnail size wins. When none has one, the size is 76 x 57.
		for (TreeNode n = getParent(); n != null; n = n.getParent())
			if (n instanceof VisualCanvasGroup && ((VisualCanvasGroup) n).thumbnailSize != null)
				return ((VisualCanvasGroup) n).thumbnailSize;
		return new Dimension(76, 57);
	}

	public void clearThumbnails() {
		setTransientValue("thumbnail", null);
	}

	/** The current thumbnail image, or null. */
	public Object getThumbnailState() {
		return getTransientValue("thumbnail");
	}

	/** Sets the thumbnail; listeners of "thumbnail" always hear of it, even for the same one. */
	public void setThumbnailState(Object o) {
		// Clearing first makes the second set a change, even when o is the current thumbnail.
		setTransientValue("thumbnail", null, true);
		setTransientValue("thumbnail", o);
	}

	public boolean isCached() {
		return cached;
	}

	public void cache() {
		cached = true;
		super.cache();
	}

	public void uncache() {
		cached = false;
		super.uncache();
	}

	// XML

	public void writeXML(PrintWriter out, ResourceManager rm) {
		// With the flag off, only a root page writes previews here. A root group writes those of
		// its first page instead.
		if (ALWAYS_INCLUDE_PREVIEW || getParent() == null)
			writePreviews(out, rm);
		super.writeXML(out, rm);
	}

	/**
	 * Writes "preview" and "large_preview" keys with images of this page as resources
	 * "preview.png" and "large_preview.png", at priority 3 (right after the XML).
	 */
	public void writePreviews(PrintWriter out, ResourceManager rm) {
		writePreview(out, rm, "preview", 160, 120);
		writePreview(out, rm, "large_preview", 640, 480);
	}

	private void writePreview(PrintWriter out, ResourceManager rm, String name, int w, int h) {
		// The image is rendered now, at save time, with a transparent margin where the page's
		// aspect differs from w x h.
		final BufferedImage img = render(this, w, h, null);
		writeTag(out, "key", name);
		writeTag(out, "resource", rm.addUniqueResource(name + ".png", new ResourceWriter() {
			public void outputResource(OutputStream o) throws IOException {
				ImageIO.write(img, "png", o);
			}

			public boolean isComparable() {
				return true;
			}
		}, 3));
	}
}
