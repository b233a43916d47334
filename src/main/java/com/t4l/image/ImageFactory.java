package com.t4l.image;

import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A pool of BufferedImages kept by size and type. Images checked in are handed out again by
 * checkoutImage; while the pool holds more than MAX_PIXELS, images of the least recently used
 * size are dropped.
 */
public class ImageFactory {
	/**
	 * 8M pixels; as TYPE_INT_ARGB, at 4 bytes a pixel, that is 32 MB.
	 */
	static final long MAX_PIXELS = 8 * 1024 * 1024;

	/** ImageUtilities.ImageKey to a BufferedImage or a Vector of them; guarded by ImageUtilities.synchlock. */
	Map imageTable = new Hashtable();

	public ImageFactory() {
	}

	/** A cleared TYPE_INT_ARGB image of this size. */
	public BufferedImage checkoutImage(int w, int h) {
		return checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
	}

	/** An image of exactly this size and type, from the pool or new; clear wipes it to transparent. */
	public BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
		BufferedImage bi = null;
		ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(w, h, type);
		synchronized (ImageUtilities.synchlock) {
			Object obj = imageTable.get(key);
			if (obj instanceof Vector) {
				Vector v = (Vector) obj;
				// The image checked in last is handed out first. A key whose Vector empties is
				// removed, so no empty Vectors stay in the table.
				bi = (BufferedImage) v.remove(v.size() - 1);
				if (v.isEmpty()) imageTable.remove(key);
			}
			else if (obj != null) {
				bi = (BufferedImage) obj;
				imageTable.remove(key);
			}
		}
		if (bi == null) return ImageUtilities.createBufferedImage(w, h, type, true);
		// Cleared outside the lock: the image is already out of the table, so no other caller can
		// get it.
		if (clear) ImageUtilities.clearImage(bi);
		return bi;
	}

	/** Returns an image to the pool; null is ignored. The caller must not use it afterwards. */
	public void checkinImage(BufferedImage bi) {
		if (bi == null) return;
		if (bi instanceof CoercedBufferedImage) ((CoercedBufferedImage) bi).fromCheckOut = false;
		ImageUtilities.ImageKey key = new ImageUtilities.ImageKey(bi);
		synchronized (ImageUtilities.synchlock) {
			Object obj = imageTable.get(key);
			if (obj == null) imageTable.put(key, bi);
			else if (obj instanceof Vector) {
				// An image checked in twice is kept once, so it cannot be handed out to two
				// callers.
				if (!((Vector) obj).contains(bi)) ((Vector) obj).add(bi);
			}
			else if (obj != bi) {
				Vector v = new Vector();
				v.add(obj);
				v.add(bi);
				imageTable.put(key, v);
			}
			trim();
		}
	}

	/** Drops images of the least recently used size until the pool holds at most MAX_PIXELS. */
	void trim() {
		while (true) {
			long total = 0;
			ImageUtilities.ImageKey oldest = null;
			for (Iterator i = imageTable.entrySet().iterator(); i.hasNext();) {
				Map.Entry e = (Map.Entry) i.next();
				ImageUtilities.ImageKey k = (ImageUtilities.ImageKey) e.getKey();
				int n = e.getValue() instanceof Vector ? ((Vector) e.getValue()).size() : 1;
				// Long arithmetic keeps large counts from overflowing. Four 2048x1024 images make
				// 8M pixels, exactly the limit.
				total += (long) k.width * k.height * n;
				if (oldest == null || k.time < oldest.time) oldest = k;
			}
			if (total <= MAX_PIXELS) return;
			Object v = imageTable.get(oldest);
			// Drops the earliest image of that size and keeps the others. The totals are counted
			// again on every pass.
			if (v instanceof Vector && ((Vector) v).size() > 1) ((Vector) v).remove(0);
			else imageTable.remove(oldest);
		}
	}
}
