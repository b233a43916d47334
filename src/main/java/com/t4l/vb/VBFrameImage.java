package com.t4l.vb;

import com.obberex.ArchiveReader;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

/**
 * An image, for a frame.
 */
public class VBFrameImage extends VBFrameComponent implements Serializable, TreeNode {
	
	private static final long serialVersionUID = -957195739775490736L;

	transient boolean updatedDimensionsYet = false;
	
	/** the loaded image itself, if loaded */
	transient BufferedImage image;  // marked transient because we handle caching in a different way

	/** the width of the cached image */
	private int cachedImageWidth;
	
	/** the height of the cached image */
	private int cachedImageHeight;
	
	/** true IFF the image needs to be flushed to the cache */
	private transient boolean needsToCache = false;
	
	/** 
	 * the bounds of the actual image.  if unequal to the image dimensions, then it
	 * will be scaled.
	 */
	Rectangle bounds = new Rectangle();
	
	/**
	 * @return a VisualImage object, equivalent (in transform, bounds, name) to this VBFrameImage.
	 */
	public VisualMember convertToVisualMember() {
		VisualImage vi = new VisualImage(getImage());
		vi.setTransform(getTransform(new AffineTransform()));
		vi.setBounds(getBounds());
		vi.setName(this.toString());
		cache();
		return vi;
	}
	
	String creationTrace = null;  // a trace of who created this image (if known)
	
	/** if this image was cached during output, this is the key into the
	 * zip file to retrieve it. 
	 */
	transient String zipKey;
    
	
	protected static Icon imageIcon;
		
	/**
	 * a copy constructor 
	 */
	public VBFrameImage (VBFrameImage image) {
		creationTrace = ErrorManager.getStackTrace();
		assign(image);
		cache();
	}
	
	/**
	 * @param image the image itself
	 */
	public VBFrameImage (BufferedImage image, String name) {
		this(image, false, name);
		creationTrace = ErrorManager.getStackTrace();
	}
	
	/**
	 * @param image the image itself
	 */
	public VBFrameImage (BufferedImage image, boolean cacheImmediately, String name) {
		creationTrace = ErrorManager.getStackTrace();
		setImage(image);
		bounds.width = image.getWidth();
		bounds.height = image.getHeight();
		if (cacheImmediately) cache();
		
		// name of the image
		if (name != null) {
			if (name.startsWith("http:/")) name = name.substring(name.lastIndexOf("/")+1);
			setValue("NAME", name);
		}
	}
	
	
    /** writes out the image, and recreates it upon readback */
    private void writeObject(ObjectOutputStream out) throws IOException {
    	// Leading float is a format marker; readObject reads and discards it, so both methods must
    	// keep the same field order: marker, two ints, bounds, zipKey.
    	out.writeFloat(VBAnimation.versionNumber);
    	out.writeInt(cachedImageWidth);
    	out.writeInt(cachedImageHeight);
    	out.writeObject(bounds);
    	
    	// zipKey is only set when the image was saved to the archive first; without it readback
    	// could not locate the pixels, so serialization fails here instead.
    	if (zipKey == null) throw new RuntimeException("writeObject() was made before the call to saveImage()?");
    	out.writeObject(zipKey);
    	
    	// uniqueID and linkID are written but readObject never reads them back, so they are
    	// trailing data on the stream.
    	out.writeLong(this.uniqueID);
    	out.writeInt(this.linkID);
    }
	
    /**
     * if n == true, then image needs to be flushed to the cache in order to save.
     * if n == false, then image does not need to be flushed to the cache, for the purposes of saving
     */
    protected void setNeedsToCache(boolean n) {
    	this.needsToCache = n;
    }

	/** reads in the image and creates it from the attached stream */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.readFloat();  
    	
    	cachedImageWidth = in.readInt();
    	cachedImageHeight = in.readInt();
    	
    	bounds = (Rectangle)in.readObject();
    	
    	zipKey = (String)in.readObject();
    	
    	// get the actual path to the cache image
    	String cacheImagePath = ArchiveReader.getFile(zipKey).getAbsolutePath();
    	setValue("Cache Image Path", cacheImagePath);
    	// Bounds were just read from the stream, so updateDimensions() must not rescale or
    	// recentre them.
    	updatedDimensionsYet = true;
    }

    public Icon getIcon() {
    	if (imageIcon == null) imageIcon = new ImageIcon(getClass().getResource("images/fl_imageobject.png"));
		return imageIcon;
    }
    
    /** updates the dimensions if they should be updated */
    public void updateDimensions() {
    	if (updatedDimensionsYet) return;
    	updatedDimensionsYet = true;
    	// Scale-to-fit preferences default to true. Proportional scaling uses the smaller ratio so
    	// the image fits both ways: a 400x200 image in an 800x600 frame gives ratios 2.0 and 3.0,
    	// so 800x400.
    	if (VBAnimation.currentInstance.prefs.getBoolean("VideoBlender.scaleToFit", true)) {
    		if (VBAnimation.currentInstance.prefs.getBoolean("VideoBlender.scaleProportionally", true)) {
    			float widthRatio = (float) VBAnimation.currentInstance.getEffectiveWidth() / bounds.width;
    			float heightRatio = (float) VBAnimation.currentInstance.getEffectiveHeight() / bounds.height;
    			float ratio = Math.min(widthRatio, heightRatio);
    			// getImage() may load the image from the cache; remember that, so it can be
    			// flushed again afterwards and memory use is unchanged.
    			boolean wasCached = (image == null);
    			BufferedImage image = getImage();
    			// Adding .5f before the int cast rounds to nearest instead of truncating.
    			bounds.width = (int) (image.getWidth() * ratio + .5f);
    			bounds.height = (int) (image.getHeight() * ratio + .5f);
    			if (wasCached) cache();
    		} else {
    			bounds.width = VBAnimation.currentInstance.getEffectiveWidth();
    			bounds.height = VBAnimation.currentInstance.getEffectiveHeight();
    		}
    	}
    	// Always centres the image in the frame, whether or not it was scaled.
    	bounds.x = VBAnimation.currentInstance.getEffectiveWidth() / 2 - bounds.width / 2;
    	bounds.y = VBAnimation.currentInstance.getEffectiveHeight() / 2 - bounds.height / 2;
    }

	/**
	 * @return true IFF the image is cached
	 */
	public boolean isCached() {
		// A null image means the pixels live only in the cache.
		if (image == null) return true;
		return false;
	}
	
	public int getWidth() {
		return bounds.width;
	}
	
	public int getHeight() {
		return bounds.height;
	}
	
	/**
	 * flushes the image from memory, as well as saves it in a cached version
	 * on the hard disk 
	 */
	public void cache() {
		// With no image in memory and no cache path, the pixels exist nowhere and would be lost,
		// so this is treated as an error.
		if ((image == null) && (getValue("Cache Image Path") == null))
			throw new NullPointerException("I needed to cache " + this + " but there was no iamge to cache.");
		if (image == null) return;
		// Writes to the cache only when the image changed or was never cached; dimensions are
		// settled first so the cached entry matches the final bounds.
		if ((needsToCache) || (getValue("Cache Image Path") == null)) {
			if (!updatedDimensionsYet) updateDimensions();
			cache(image, null);
		}
		// Images with the "recycle" property set to anything but "false" are left unflushed.
		if ((image != null) && ((image.getProperty("recycle") == null) || (image.getProperty("recycle").toString().equals("false")))) image.flush();
		image = null;
	}
	
	/**
	 * assigns the contents of source to this image
	 */
	public void assign(final VBFrameComponent source) {
		 if (!(source instanceof VBFrameImage))
		    	throw new RuntimeException("Illegal attempt to assign a " + source.getClass().getName() + " to a VBFrameImage.");
		 super.assign(source);
		 // The copy runs on the event dispatch thread; the true argument is passed through to
		 // runInEventDispatchThread.
		 Runnable runnable = new Runnable() {
			 public void run() {
				 VBFrameImage sourceImage = (VBFrameImage) source;
				 updatedDimensionsYet = true;
			     setValue("PARENT", source.getValue("PARENT"));
			     if (sourceImage.getValue("NAME") != null) setValue("NAME", sourceImage.getValue("NAME"));
			     // Sharing the source's cache path avoids copying the pixels, but only when that
			     // cache is up to date; otherwise the in-memory image is taken.
			     if ((sourceImage.getValue("Cache Image Path") != null) && (!sourceImage.needsToCache) ) setValue("Cache Image Path", source.getValue("Cache Image Path"));
			     else {
			    	setImage(sourceImage.getImage());
			     }
			     linkID = sourceImage.linkID;
			     bounds.setBounds(sourceImage.bounds);
			     linkID = source.getLinkID();
			 }
		 };
		 VBCurve.runInEventDispatchThread(runnable, true);
	}
	
	/**
	 * sets the bounds of this image
	 * @param r the new bounds.
	 */
	public void setBounds (Rectangle r) {
		bounds.setBounds(r);
	}
	/** clones this image */
	public Object clone() {
		return new VBFrameImage(this);
	}

	/** @return the cached width of this image */
	public int getImageWidth () {
		return cachedImageWidth;
	}
	
	/** @return the cached height of this image */
	public int getImageHeight () {
		return cachedImageHeight;
	}
	
	/**
	 * @return the full-resolution version of this image.  If not currently in memory, it will be instantiated from the cache. 
	 */
	public BufferedImage getImage() {
		try {
			if (image == null) {
				// The cache key is built from uniqueID, so it must stay stable while this image
				// has cached data.
				image = uncache(null, "frameImage"+uniqueID);
				setNeedsToCache(false);
			}
			return image;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("The image could not be uncached correctly.  See the error log for more details.");
		}
	}
	
	
	/**
	 * sets the full-resolution version of this image 
	 * @param img
	 */
	public void setImage (BufferedImage img) {
		// Assigning the same image again leaves needsToCache alone, so nothing is written to the
		// cache again.
		if (this.image == img) return;
		this.image = img;
		cachedImageWidth = img.getWidth();
		cachedImageHeight = img.getHeight();
		setNeedsToCache(true);
	}
	
	/**
	 * Construct a frame image, using an already created BufferedImage object.
	 * @param image the image to wrap
	 * @param id the link id to assign to this image
	 */
	public VBFrameImage (BufferedImage image, int id)  {
		this(image, (String)null);
		linkID = id;
	}
	
	public void paint (Graphics graphics, boolean topleft) {
		if (!updatedDimensionsYet) updateDimensions();
		Graphics2D g = (Graphics2D) graphics;
		
		AffineTransform oldTransform = g.getTransform();
		// Paint must not leave a cached image in memory; if it had to load it, it flushes it again
		// below.
		boolean wasCachedBefore = (image == null);
		if (topleft) {
			// In top-left mode the image is drawn at its own pixel size with the frame transform
			// replaced, so it lands at the origin.
			g.setTransform(AffineTransform.getTranslateInstance(-bounds.x, -bounds.y));
			g.drawImage (getImage(), bounds.x, bounds.y, getImage().getWidth(), getImage().getHeight(), null);
		} else {
			// Otherwise the component's transform is combined with the current one and the image
			// is scaled to bounds.
			g.setTransform(getTransform(g.getTransform()));
			g.drawImage (getImage(), bounds.x, bounds.y, bounds.width, bounds.height, null);
		}
		if (wasCachedBefore) cache();
        g.setTransform(oldTransform);
	}
	
	/**
	 * Returns the live bounds object, so callers changing it move or resize this image.
	 */
	public Shape getOutline() {
		return bounds;
	}

	public Rectangle getBounds() {
		return bounds;
	}
	
	/**
	 * translates this image by (dx, dy).
	 */
	public void translate (int dx, int dy) {
		super.translate(dx, dy);
		bounds.translate(dx, dy);
	}
}
