package com.t4l.vb;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.visual.VisualMember;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 *  A very simple base class that defines a few helper functions and attributes
 *  for other classes.
 */
public abstract class VBFrameComponent extends VBAnimationComponent
		implements Serializable, TreeNode {
	private static final long serialVersionUID = -957195739775490729L;
	/**
	 * Starts at -1 until cache() first runs; cache() then holds the time of its last call, set
	 * before any painting or file writing, even if the write fails.
	 */
	long lastCachedAt = -1;

	/**  Default icon used to indicate no image data is availble. */
	public static Icon emptyIcon = null;
	static {
		try {
			// The icon is looked up next to this class. If the resource is absent, emptyIcon stays
			// null, so callers must allow for a null icon.
			URL url = VBFrameComponent.class.getResource("images/fl_empty.png");
			if (url != null) {
				emptyIcon = new ImageIcon(url);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**  Component attribute key. */
	public final static String CACHE_IMAGE_PATH = "Cache Image Path";
	/**  Component attribute key. */
	public final static String USER_OBJECT = "User Object";

	/**
	 * Transient, so default serialization skips it; readObject and writeObject below carry it by
	 * hand, and only when rotation is nonzero.
	 */
	private transient Point rotationAnchor = null;
	private transient float rotation = 0f;

	public VBFrameComponent() {
	}

	/**
	 *  Interface method Converts this component into a visual component.
	 *
	 *@return                the visual component equivalent to this one.
	 */
	public abstract VisualMember convertToVisualMember();

	/**
	 *  Paints the component onto the graphics object. If <code>highQuality</code>
	 *  is <b>true</b>, the rendering will be of the highest possilble quality.
	 *
	 *@param  g            the graphics object to paint onto.
	 *@param  highQuality  if <b>true</b> the rendering will be of the highest
	 *      possible quality.
	 */
	public abstract void paint(Graphics g, boolean highQuality);

	/**
	 *  Gets the outline of the component relative to (0,0)
	 *
	 *@return    the outline
	 */
	public abstract Shape getOutline();

	/**
	 *  Gets the file that will be read when the contents of a frame are <b><i>
	 *  uncached</i></b>.
	 *
	 *@return    the file, or <b>null</b> if no cache path is stored
	 *@see       #uncache
	 */
	protected File getCachedFile() {
		// Returns null when no cache has been written yet, so callers can tell this case apart
		// from a missing file.
		String s = (String)getValue(CACHE_IMAGE_PATH);
		if (s == null) {
			return null;
		}
		return new File(s);
	}

	/**
	 *  Gets the long lastCachedAt attribute of the VBFrameComponent object
	 *
	 *@return    The lastCachedAt value
	 */
	public long getLastCachedAt() {
		return lastCachedAt;
	}

	/**
	 *  Caches the contents to a temporary file.
	 *
	 *@param  image   the image to paint into and write to the cache file
	 *@param  bounds  the minimum bounds to scale the image into, or <b>null</b>
	 */
	protected void cache(BufferedImage image, Dimension bounds) {
		// The stamp is taken before painting, so it marks when caching began and is updated even
		// when the write below fails.
		this.lastCachedAt = System.currentTimeMillis();
		// Built once and shared by every instance. The check is outside cachingLock, so two
		// threads can build the hints together; both build the same hints.
		if (qualityHints == null) {
			qualityHints =
					new RenderingHints(
					RenderingHints.KEY_ALPHA_INTERPOLATION,
					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			qualityHints.put(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			qualityHints.put(
					RenderingHints.KEY_COLOR_RENDERING,
					RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			qualityHints.put(
					RenderingHints.KEY_DITHERING,
					RenderingHints.VALUE_DITHER_ENABLE);
			qualityHints.put(
					RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			qualityHints.put(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			qualityHints.put(
					RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			qualityHints.put(
					RenderingHints.KEY_STROKE_CONTROL,
					RenderingHints.VALUE_STROKE_PURE);
			qualityHints.put(
					RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}

		// The lock is static, so only one component in the whole program paints and writes its
		// cache at a time. It also keeps the shared buffer returned by getBufferedImage from being
		// painted by two callers at once.
		synchronized (cachingLock) {
			//paint to the image
			Graphics2D g = (Graphics2D)image.getGraphics();
			AffineTransform oldT = g.getTransform();
			int w = this.getWidth();
			int h = this.getHeight();
			// Bounds only ever enlarge the logical size, so a small component is scaled as if it
			// had the bounds' size. For example, a 50x40 component with 100x100 bounds drawn into
			// a 200x200 image uses scale 2.0 in both directions, so it fills only the top-left
			// quarter.
			if (bounds != null) {
				if (w < bounds.width) {
					w = bounds.width;
				}
				if (h < bounds.height) {
					h = bounds.height;
				}
			}
			// The scale maps the logical size w x h onto the full image. A zero width or height
			// with no bounds gives an infinite scale.
			g.setTransform(AffineTransform.getScaleInstance(
					(double)image.getWidth() / (double)(w),
					(double)image.getHeight() / (double)(h)));
			g.setRenderingHints(qualityHints);
			this.paint(g, true);
			// The old transform is put back so later users of this image's graphics see it
			// unchanged.
			g.setTransform(oldT);

			File cacheFile = null;
			try {
				cacheFile = FileManager.createTempFile(null,
						"vbfr","img",true);
				MiscAWT.cache(image,cacheFile);
				// The path is stored only after the image was written, so CACHE_IMAGE_PATH never
				// points to a file whose write failed. After a failure it keeps any earlier path.
				this.setValue(CACHE_IMAGE_PATH, cacheFile.getAbsolutePath());
			}catch (IOException e) {
				ErrorManager.println(e);
				ErrorManager.showErrorDialog(null,
						"An IOException occurred while trying to cache " +
						this.getClass().getName() +
						".  Please see the " +
						"error log for details.", true);
			}
		}
	}

	/**
	 *  Enumerates the children elements under this object. The contract of this
	 *  method differs in that it will never return <b>null</b>.
	 *
	 *@return    an enumeration
	 */
	public Enumeration children() {
		// The vector is shared and empty, so every call returns an empty enumeration rather than
		// null.
		return emptyVector.elements();
	}

	/**
	 *  Returns <b>false</b> indicating that no instances of this class can hold any
	 *  other TreeNode objects.
	 *
	 *@param  node  the tree node
	 *@return       <b>false</b>
	 */
	public boolean canAcceptChild(javax.swing.tree.TreeNode node) {
		return false;
	}

	/**
	 *  Returns <b>false</b> indicating that no instances of this class can hold any
	 *  other TreeNode objects.
	 *
	 *@return    <b>false</b>
	 */
	public boolean getAllowsChildren() {
		return false;
	}

	/**
	 *  Gets the node at <code>index</code> in this object's collection.
	 *
	 *@param  index  the index of the child
	 *@return        <b>null</b>, since this object has no children
	 */
	public javax.swing.tree.TreeNode getChildAt(int index) {
		return null;
	}

	/**
	 *  Gets the number of children this object contains. Obviously, this will
	 *  always return zero.
	 *
	 *@return    zero
	 */
	public int getChildCount() {
		return 0;
	}

	/**
	 *  Gets the index of <code>node</code> in this object's list.
	 *
	 *@param  node  the node.
	 *@return       -1
	 */
	public int getIndex(javax.swing.tree.TreeNode node) {
		return -1;
	}

	/**
	 *  Gets the parent of this object in the tree. This information is held as a
	 *  value within the object.
	 *
	 *@return    the parent
	 */
	public javax.swing.tree.TreeNode getParent() {
		// The parent lives in the value table under "PARENT" rather than in a field, so it is set
		// and cleared through setValue.
		return (TreeNode)getValue("PARENT");
	}

	/**
	 *  Not supported.
	 *
	 *@param  node                   the node to insert
	 *@param  index                  the index within the parent.
	 *@exception  RuntimeException   thrown if this method is called upon.
	 */
	public void insert(javax.swing.tree.MutableTreeNode node, int index) {
		throw new RuntimeException(this.getClass().getName() +
				" cannot insert nodes.");
	}

	/**
	 *  Not supported.
	 *
	 *@param  index                  the index within the parent.
	 *@exception  RuntimeException   thrown if this method is called upon.
	 */
	public void remove(int index) {
		// Always throws, through the node overload; the index is ignored.
		remove(null);
	}

	/**
	 *  Not supported.
	 *
	 *@param  node                   the node to remove
	 *@exception  RuntimeException   thrown if this method is called upon.
	 */
	public void remove(MutableTreeNode node) {
		throw new RuntimeException(this.getClass().getName() +
				" cannot remove nodes.");
	}

	/**
	 *  Gets the child at <code>index</code>.
	 *
	 *@param  index  the within the parent.
	 *@return        the frame component
	 */
	public VBFrameComponent getComponentAt(int index) {
		// getChildAt always returns null here, so this method returns null too unless a subclass
		// overrides getChildAt.
		return (VBFrameComponent)getChildAt(index);
	}

	/**
	 *  Removes the parent node from this object. That is, the value for key
	 *  "PARENT" in this object will be <b>null</b>.
	 */
	public void removeFromParent() {
		setValue("PARENT", null);
	}

	/**
	 *  Sets the parent of this object in the tree.
	 *
	 *@param  node  the parent.
	 */
	public void setParent(javax.swing.tree.MutableTreeNode node) {
		setValue("PARENT", node);
	}

	/**
	 *  Gets the user object of this tree node.
	 *
	 *@return    the object
	 */
	public Object getUserObject() {
		return this;
	}

	/**
	 *  Sets the object that defines the name of the frame component.
	 *
	 *@param  obj  the object representing the name.
	 */
	public void setUserObject(Object obj) {
		// A null obj throws NullPointerException. An empty string leaves the name unchanged.
		String s = obj.toString();
		if (s.length() > 0) {
			this.setValue("NAME", s);
		}
	}

	/**
	 *  Gets the leaf attribute of the VBFrameComponent object
	 *
	 *@return    The leaf value
	 */
	public boolean isLeaf() {
		return true;
	}


	private static Vector emptyVector = new Vector();

	static Object cachingLock = new Object();

	public abstract int getWidth();

	public abstract int getHeight();


	protected static RenderingHints qualityHints = null;

	static Object imageLock = new Object();

	/**
	 * Keyed by Dimension, so equal sizes share one image. Images are never removed, so each
	 * distinct size stays in memory. The Hashtable is not guarded by imageLock here.
	 */
	static transient Hashtable buffers = new Hashtable();


	/**
	 *  Returns a shared buffer image of the given size, creating it on first use.
	 */
	public static BufferedImage getBufferedImage(Dimension d) {
		// A static field is not restored by deserialization; this null check keeps the method
		// working if the table is ever unset.
		if (buffers == null) {
			buffers = new Hashtable();
		}
		BufferedImage image = (BufferedImage)buffers.get(d);
		if (image == null) {
			// TYPE_INT_RGB has no alpha, so anything painted into this buffer ends up opaque.
			image = new BufferedImage(d.width, d.height,
					BufferedImage.TYPE_INT_RGB);
			buffers.put(d, image);
		}
		return image;
	}


	/**
	 *  Tests whether the outline of this component contains a point.
	 *
	 *@param  p  the point
	 *@return    <b>true</b> if the outline contains the point
	 */
	public boolean contains(Point p) {
		return getOutline().contains(p);
	}


	/**
	 *  Sometime prior to this call, the frame was <i>cached</i>, that is, it
	 *  wrote itself to a temporary image file stored outside of the animation.
	 *  This was done to save memory in the animation object itself. This method
	 *  reads the contents of that image file into <code>dest</code>.
	 *
	 *@param  dest          the destination buffer. The contents of this buffer
	 *      will be changed.
	 *@param  key           the key attribute that stored the contents of the cache
	 *      image
	 *@return               the buffered image containing the file contents.
	 *@throws  Exception    thrown if there was a problem opening or reading the
	 *      file.
	 */

	public BufferedImage uncache(BufferedImage dest, String key)
			throws Exception {
		// This uses the same static lock as cache(), so a read never overlaps a write of any cache
		// file.
		synchronized (cachingLock) {
			String s = (String)getValue(CACHE_IMAGE_PATH);
			if (s == null) {
				throw new RuntimeException("Attempt to uncache " +
						this.getClass().getName() +
						": \"" + this.toString() + "\"" +
						", but there was no file cache to read.");
			}
			File file = new File(s);
			try {
				// If the keyed read fails for any reason, the file is read again as a plain image.
				// A failure there propagates to the caller.
				return MiscAWT.uncache(dest,file,key);
			}catch (Exception e) {
				return ImageUtilities.createBufferedImage(file);
			}
		}
	}

	/**
	 *  Gets the bounds attribute of the VBFrameComponent object
	 *
	 *@return    The bounds value
	 */
	public abstract Rectangle getBounds();

	/**
	 *  Sets the bounds attribute of the VBFrameComponent object
	 *
	 *@param  bounds  The new bounds value
	 */
	public abstract void setBounds(Rectangle bounds);

	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// The first float is a format marker written as 2.0005f. Its value is read and ignored,
		// but it must be consumed to keep the stream aligned.
		in.readFloat();
		rotation = in.readFloat();
		// The anchor is present in the stream only for a nonzero rotation, so this condition must
		// match the one in writeObject exactly. Otherwise later fields are read from the wrong
		// place.
		if (rotation != 0) {
			rotationAnchor = (Point)in.readObject();
		}
	}

	private void writeObject(ObjectOutputStream out)
			throws IOException {
		out.writeFloat(VBAnimation.versionNumber);
		out.writeFloat(rotation);
		if (rotation != 0) {
			out.writeObject(rotationAnchor);
		}
	}

	public float getRotation() {
		return rotation;
	}

	public void setRotation(float rotation) {
		this.rotation = rotation;
		if (rotation == 0) {
			rotationAnchor = null;
		}else {
			// The anchor is the integer centre of the bounds. For example, bounds (10,20,101,50)
			// give the anchor (60,45). Setting a rotation replaces any custom anchor.
			Rectangle r = this.getBounds();
			this.rotationAnchor = new Point(
					r.x + r.width / 2,
					r.y + r.height / 2);
		}
	}

	public void translate(int x, int y) {
		// Only the anchor moves here; moving the component's own bounds is left to overrides.
		if (rotationAnchor != null) {
			rotationAnchor.translate(x, y);
		}
	}

	/**
	   This is a lightweight "clone" of sorts.  It copies only what needs to be copied to stay
	   in a complex animation.  It does not copy contained subcomponents, the parent's pointer,
	   textual description, or values hash.
	*/
	public void assign(VBFrameComponent frameComponent) {
		this.rotation = frameComponent.rotation;
		// When the source has no anchor, this object keeps its own anchor, so the two may differ
		// after assigning.
		if (frameComponent.rotationAnchor != null) {
			this.rotationAnchor = new Point(frameComponent.rotationAnchor);
		}
	}

	/**
	 * A single transform is reused and returned on every call. Callers that keep the result across
	 * calls must copy it.
	 */
	AffineTransform transform = new AffineTransform();

	public AffineTransform getTransform(AffineTransform concat) {
		if (transform == null) {
			transform = new AffineTransform();
		}
		if (concat == null) {
			transform.setToIdentity();
		}else {
			transform.setTransform(concat);
		}
		if (getRotation() != 0) {
			Rectangle r = this.getBounds();
			// A missing anchor is filled in lazily from the current bounds and then kept, so later
			// bound changes do not move it.
			if (this.rotationAnchor == null) {
				rotationAnchor = new Point(r.x + r.width / 2,
						r.y + r.height / 2);
			}
			// The rotation is applied after concat, so it acts in this component's own coordinates
			// before concat is applied.
			transform.rotate((double)getRotation(),
					(double)rotationAnchor.x,
					(double)rotationAnchor.y);
		}
		return transform;
	}

	public final Point getRotationAnchor() {
		return this.rotationAnchor;
	}

	public final void setRotationAnchor(Point rotationAnchor) {
		if (rotationAnchor == null) {
			this.rotationAnchor = null;
		}else {
			if (this.rotationAnchor == null) {
				this.rotationAnchor = new Point();
			}
			// The value is copied into a Point owned by this object, so later changes to the
			// argument do not move the anchor.
			this.rotationAnchor.setLocation(rotationAnchor);
		}
	}

}
