package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Base of a page (VisualCanvas) and of the objects on it (VisualMember). Every persistent property
 * is a value of the node: plain values as they are, transforms, rectangles, paints and shapes as
 * text, and pixels as the URL of a PNG file. So the base class saves (XML), serializes and clones
 * them without more code here.
 */
public abstract class VisualComponent extends VectorSelectableNode {
	private static final long serialVersionUID = 1L;

	/** Fast rendering, used while editing. */
	public static RenderingHints previewHints = ImageUtilities.getRenderingHints(false);
	/** Slow, smooth rendering, used for export and thumbnails. */
	public static RenderingHints qualityHints = ImageUtilities.getRenderingHints(true);

	/** Texture images by URL, so a texture fill is decoded once. */
	private static final Hashtable textures = new Hashtable();

	private transient boolean indicated;
	/**
	 * The resolved node is transient. The value "link" keeps its ID, which survives saving and
	 * serialization.
	 */
	private transient Object link;

	/** The bounds in the parent's coordinates (the canvas for a page and its direct members); a new object each call. */
	public abstract Rectangle2D getBounds();

	/** Paints this component in its parent's coordinates; paintChildren also paints its children. */
	public abstract void paint(Graphics2D g, boolean highQuality, boolean paintChildren);

	/** Draws img scaled into dest. */
	public static void drawImage(Graphics2D g, BufferedImage img, Rectangle2D dest, ImageObserver obs) {
		AffineTransform t = AffineTransform.getTranslateInstance(dest.getX(), dest.getY());
		t.scale(dest.getWidth() / img.getWidth(), dest.getHeight() / img.getHeight());
		// E.g. a 100 x 50 image drawn into (10, 20, 200, 200) is translated by (10, 20) and scaled
		// by (2, 4).
		g.drawImage(img, t, obs);
	}

	/** Moves heavy data (pixels) of this component and its children to disk. */
	public void cache() {
		// The base class only recurses. Components with pixels of their own add to it.
		for (int i = 0; i < getRealChildCount(); i++)
			if (getChildAt(i) instanceof VisualComponent)
				((VisualComponent) getChildAt(i)).cache();
	}

	/** Brings back what cache() moved to disk. */
	public void uncache() {
		for (int i = 0; i < getRealChildCount(); i++)
			if (getChildAt(i) instanceof VisualComponent)
				((VisualComponent) getChildAt(i)).uncache();
	}

	/** The page this component is on: the nearest VisualCanvas, this one for a page. */
	public VisualCanvas getCanvas() {
		TreeNode n = this;
		// Returns null when no page is above.
		while (n != null && !(n instanceof VisualCanvas))
			n = n.getParent();
		return (VisualCanvas) n;
	}

	/** The linked node, or its Long ID while the node is not resolved (see ApplicationFrame.proofLinks). */
	public Object getLink() {
		// Falls back to the saved ID value when no node is held.
		return link != null ? link : getValue("link");
	}

	/** Links to a node or a node ID; the ID is what is saved. */
	public void setLink(Object obj) {
		// obj must be null, a VectorSelectableNode or a Number. Only a node is held, and in either
		// case the ID is saved as a Long.
		link = obj instanceof VectorSelectableNode ? obj : null;
		setValue("link", obj == null ? null : new Long(link != null ? ((VectorSelectableNode) obj).getID() : ((Number) obj).longValue()), true);
	}

	/** True while the mouse hovers over this component. */
	public boolean isIndicated() {
		return indicated;
	}

	public void setIndicated(boolean b) {
		indicated = b;
	}

	/** A locked component is never moved or changed by the user. */
	public boolean isLocked() {
		return is("locked", false);
	}

	public void setLocked(boolean b) {
		// False is stored as no value, which reads back as the default false.
		setValue("locked", b ? Boolean.TRUE : null, true);
	}

	/** Called on a click on an already selected component; components that take keys (text boxes) start editing. */
	public void setFocused(boolean b) {
	}

	public Paint getFill() {
		return getPaint("fill");
	}

	public void setFill(Paint p) {
		setPaint("fill", p);
	}

	public Object clone() {
		VisualComponent c = (VisualComponent) super.clone();
		// Hover state is not carried over to the clone.
		c.indicated = false;
		return c;
	}

	// values

	protected boolean is(String key, boolean def) {
		Object v = getValue(key);
		// Any text other than "true", in any case, reads as false.
		return v == null ? def : Boolean.valueOf(v.toString()).booleanValue();
	}

	protected double getDouble(String key, double def) {
		Object v = getValue(key);
		// A value that is not a number throws NumberFormatException.
		return v == null ? def : Double.parseDouble(v.toString());
	}

	/** A value saved as numbers separated by spaces, or null. */
	protected double[] getNumbers(String key) {
		Object v = getValue(key);
		if (v == null)
			return null;
		StringTokenizer st = new StringTokenizer(v.toString());
		// An empty value gives an empty array.
		double[] a = new double[st.countTokens()];
		for (int i = 0; i < a.length; i++)
			a[i] = Double.parseDouble(st.nextToken());
		return a;
	}

	protected void setNumbers(String key, double[] a, boolean quiet) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++)
			sb.append(i == 0 ? "" : " ").append(a[i]);
		setValue(key, sb.toString(), quiet);
	}

	protected Rectangle2D getRect(String key) {
		double[] a = getNumbers(key);
		// The value must hold at least four numbers.
		return a == null ? null : new Rectangle2D.Double(a[0], a[1], a[2], a[3]);
	}

	protected void setRect(String key, Rectangle2D r) {
		setNumbers(key, new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight() }, true);
	}

	/**
	 * A saved paint: "color AARRGGBB", "gradient x1 y1 c1 x2 y2 c2 cyclic" or "texture x y w h"
	 * with the image under key + " image".
	 */
	protected Paint getPaint(String key) {
		Object v = getValue(key);
		if (v == null)
			return null;
		// Fields are separated by single spaces, as setPaint writes them.
		String[] a = v.toString().split(" ");
		if (a[0].equals("gradient"))
			return new GradientPaint(Float.parseFloat(a[1]), Float.parseFloat(a[2]), color(a[3]), Float.parseFloat(a[4]),
					Float.parseFloat(a[5]), color(a[6]), a[7].equals("true"));
		if (a[0].equals("texture")) {
			URL u = (URL) getValue(key + " image");
			// The texture table is static, so every component using the same URL shares one
			// decoded image.
			BufferedImage img = (BufferedImage) textures.get(u);
			if (img == null)
				textures.put(u, img = readImage(u));
			return new TexturePaint(img, new Rectangle2D.Double(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
					Double.parseDouble(a[3]), Double.parseDouble(a[4])));
		}
		// Any other text is read as "color" followed by the hex value.
		return color(a[1]);
	}

	protected void setPaint(String key, Paint p) {
		// A null or unsupported paint leaves s and image null, which removes both values.
		String s = null;
		URL image = null;
		if (p instanceof Color)
			s = "color " + hex((Color) p);
		else if (p instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint) p;
			s = "gradient " + gp.getPoint1().getX() + " " + gp.getPoint1().getY() + " " + hex(gp.getColor1()) + " "
					+ gp.getPoint2().getX() + " " + gp.getPoint2().getY() + " " + hex(gp.getColor2()) + " " + gp.isCyclic();
		} else if (p instanceof TexturePaint || p instanceof CachingTexturePaint) {
			boolean t = p instanceof TexturePaint;
			Rectangle2D r = t ? ((TexturePaint) p).getAnchorRect() : ((CachingTexturePaint) p).getAnchorRect();
			image = writeImage(t ? ((TexturePaint) p).getImage() : ((CachingTexturePaint) p).getImage());
			s = "texture " + r.getX() + " " + r.getY() + " " + r.getWidth() + " " + r.getHeight();
		}
		// The image is set quietly first, so listeners hearing of the fill change find its image
		// already in place.
		setValue(key + " image", image, true);
		setValue(key, s, false);
	}

	static String hex(Color c) {
		// getRGB includes alpha, and leading zeros are dropped. E.g. opaque red gives "ffff0000".
		return Integer.toHexString(c.getRGB());
	}

	static Color color(String s) {
		// The value is parsed as a long because "ffff0000" is above Integer.MAX_VALUE. The cast
		// keeps the low 32 bits (-65536 here), and true keeps the alpha.
		return new Color((int) Long.parseLong(s, 16), true);
	}

	/** A saved shape: the winding rule, then segments "M x y", "L x y", "Q ...", "C ...", "Z". */
	static String encodeShape(Shape s) {
		StringBuffer sb = new StringBuffer();
		PathIterator it = s.getPathIterator(null);
		sb.append(it.getWindingRule());
		double[] c = new double[6];
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			// PathIterator segment types 0 to 4 are move, line, quad, cubic and close, hence
			// "MLQCZ".
			sb.append(' ').append("MLQCZ".charAt(type));
			for (int i = 0; i < COORDS[type]; i++)
				sb.append(' ').append(c[i]);
		}
		return sb.toString();
	}

	/**
	 * The number of coordinates per segment type, in the same order as "MLQCZ".
	 */
	private static final int[] COORDS = { 2, 2, 4, 6, 0 };

	static Shape decodeShape(String s) {
		StringTokenizer st = new StringTokenizer(s);
		// The first token is the winding rule written by encodeShape.
		Path2D.Double p = new Path2D.Double(Integer.parseInt(st.nextToken()));
		double[] c = new double[6];
		while (st.hasMoreTokens()) {
			// A letter outside "MLQCZ" gives -1 and then throws on COORDS.
			int type = "MLQCZ".indexOf(st.nextToken());
			for (int i = 0; i < COORDS[type]; i++)
				c[i] = Double.parseDouble(st.nextToken());
			if (type == 0)
				p.moveTo(c[0], c[1]);
			else if (type == 1)
				p.lineTo(c[0], c[1]);
			else if (type == 2)
				p.quadTo(c[0], c[1], c[2], c[3]);
			else if (type == 3)
				p.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
			else
				p.closePath();
		}
		return p;
	}

	/** Writes pixels to a new temporary PNG file, which becomes a resource of the saved document. */
	static URL writeImage(BufferedImage img) {
		try {
			File f = File.createTempFile("image", ".png");
			// The file must last until the document is saved. It is deleted when the JVM exits.
			f.deleteOnExit();
			// Images of another type are copied to ARGB before writing.
			ImageIO.write(img.getType() == BufferedImage.TYPE_INT_ARGB ? img : argb(img), "png", f);
			return f.toURI().toURL();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Reads an image into an ARGB BufferedImage. */
	static BufferedImage readImage(URL u) {
		try {
			BufferedImage img = ImageIO.read(u);
			// ImageIO.read returns null when no reader handles the data.
			if (img == null)
				throw new IOException("Unreadable image: " + u);
			return argb(img);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new ARGB copy of img. */
	static BufferedImage argb(BufferedImage img) {
		BufferedImage c = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = c.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return c;
	}

	/** Paints c (children included) scaled to fit and centred in a new w x h image over background (may be null). */
	static BufferedImage render(VisualComponent c, int w, int h, Paint background) {
		// The image is ARGB, so it stays transparent where nothing is painted.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHints(qualityHints);
		if (background != null) {
			g.setPaint(background);
			g.fillRect(0, 0, w, h);
		}
		Rectangle2D b = c.getBounds();
		// E.g. an 800 x 400 page in 160 x 120 gives k = min(0.2, 0.3) = 0.2, so it is drawn 160 x
		// 80 and shifted down by 20.
		double k = Math.min(w / b.getWidth(), h / b.getHeight());
		g.translate((w - k * b.getWidth()) / 2, (h - k * b.getHeight()) / 2);
		g.scale(k, k);
		// Moves the origin of the bounds to the corner of the image before the scale applies.
		g.translate(-b.getX(), -b.getY());
		c.paint(g, true, true);
		g.dispose();
		return img;
	}

	// XML

	/**
	 * Reads the "child" tags of tag into node: "canvas", "chapter" and the member types. Progress
	 * goes to pm (its maximum is the document's descendant count); cancelling pm or c throws
	 * UserCancelledException. With cache, each page read is cached at once.
	 */
	static void readChildren(VectorSelectableNode node, XMLTag tag, Hashtable resources, FeedbackMonitor pm, Cancellable c,
			boolean cache) {
		if (pm != null && !pm.isIndeterminate()) {
			int offset = XMLTag.getOffsetFromRoot(tag);
			// The offset is reported only while it is below the maximum.
			if (offset < pm.getMaximum())
				pm.setProgress(offset);
		}
		for (int i = 0; i < tag.getTagCount(); i++) {
			// The check runs before each child, so cancelling stops reading at the next child.
			if ((pm != null && pm.isCancelled()) || (c != null && c.isCancelled()))
				throw new UserCancelledException();
			XMLTag child = tag.getTag(i);
			// Other tags of the node are skipped.
			if (!child.getName().equalsIgnoreCase("child"))
				continue;
			String type = child.getTag("type").getValue();
			MutableTreeNode n;
			if (type.equalsIgnoreCase("canvas")) {
				// The page is cached only after its constructor has read its members.
				VisualCanvas vc = new VisualCanvas(child, resources, cache, pm, c);
				if (cache)
					vc.cache();
				n = vc;
			} else if (type.equalsIgnoreCase("chapter"))
				n = new VisualCanvasGroup(child, resources, null, cache, pm, c);
			else
				n = VisualMember.createVisualMember(child, resources, pm);
			node.add(n);
		}
	}
}
