package com.t4l.datatransfer;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

/**
 * Exchanges objects with the system clipboard. Objects this program posts stay available as
 * themselves (and as a picture when they can paint themselves); data from other programs is
 * decoded to a Vector of Files, an Image or a String.
 * <p>Type names for the preferred types: "object", "files", "image", "text"; "all" takes any.
 */
public class ClipboardManager {

	/** The objects last posted by this program; null once another program takes the clipboard. */
	public static Object javaObjects;

	/**
	 * A JVM-local flavour: the object itself is handed over within this JVM, with no
	 * serialization.
	 */
	static final DataFlavor OBJECT_FLAVOR = new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object", "Object");
	private static final String[] TYPES = { "object", "files", "image", "text" };
	/**
	 * TYPES[i] names FLAVORS[i]; this order is also the fallback order.
	 */
	private static final DataFlavor[] FLAVORS = { OBJECT_FLAVOR, DataFlavor.javaFileListFlavor, DataFlavor.imageFlavor, DataFlavor.stringFlavor };

	private static final ClipboardOwner owner = new ClipboardOwner() {
		public void lostOwnership(Clipboard c, Transferable t) {
			// Another program took the clipboard, so the remembered objects no longer match it.
			javaObjects = null;
		}
	};

	/** Puts obj on the clipboard. */
	public static void postClipboardContents(final Object obj) {
		// Set before the system call so it still serves this program when there is no system
		// clipboard.
		javaObjects = obj;
		Transferable t = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				// Only a Paintable also offers a picture.
				return obj instanceof Paintable ? new DataFlavor[] { OBJECT_FLAVOR, DataFlavor.imageFlavor } : new DataFlavor[] { OBJECT_FLAVOR };
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return f.equals(OBJECT_FLAVOR) || (obj instanceof Paintable && f.equals(DataFlavor.imageFlavor));
			}

			public Object getTransferData(DataFlavor f) throws UnsupportedFlavorException {
				if (!isDataFlavorSupported(f))
					throw new UnsupportedFlavorException(f);
				if (f.equals(OBJECT_FLAVOR))
					return obj;
				Paintable p = (Paintable) obj;
				// Painted afresh on each request at the object's own size, at least 1x1.
				BufferedImage img = new BufferedImage(Math.max(1, p.getWidth()), Math.max(1, p.getHeight()), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = img.createGraphics();
				p.paint(g, true);
				g.dispose();
				return img;
			}
		};
		try {
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, owner);
		} catch (Exception e) {
			// no system clipboard (headless, or busy): javaObjects still serves this program
			ErrorManager.println(e);
		}
	}

	/** Decodes the system clipboard, trying the preferred types first; null if nothing is usable. */
	public static Object getClipboardContents(String[] preferredTypes) {
		try {
			return decodeTransferable(Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null), preferredTypes);
		} catch (Exception e) {
			ErrorManager.println(e);
			// Falls back to this program's own last objects when the system clipboard cannot be
			// read.
			return javaObjects;
		}
	}

	/**
	 * Decodes t (from the clipboard or a drop): a Java object of this program, a Vector of Files,
	 * an Image or a String, trying the preferred types first; null if nothing is usable.
	 */
	public static Object decodeTransferable(Transferable t, String[] preferredTypes) {
		if (t == null)
			return null;
		Vector order = new Vector();
		// Names match case-insensitively and unknown ones are ignored; "all" matches none, so the
		// full order below applies.
		for (int i = 0; preferredTypes != null && i < preferredTypes.length; i++)
			for (int j = 0; j < TYPES.length; j++)
				if (TYPES[j].equalsIgnoreCase(preferredTypes[i]))
					order.add(FLAVORS[j]);
		// The remaining flavours follow in default order, so every type is still tried.
		for (int j = 0; j < FLAVORS.length; j++)
			if (!order.contains(FLAVORS[j]))
				order.add(FLAVORS[j]);
		for (int i = 0; i < order.size(); i++) {
			DataFlavor f = (DataFlavor) order.get(i);
			if (!t.isDataFlavorSupported(f))
				continue;
			try {
				Object obj = t.getTransferData(f);
				// A file list arrives as a List and is copied into a Vector, as the class
				// promises.
				if (obj instanceof List && !(obj instanceof Vector))
					obj = new Vector((List) obj);
				if (obj != null)
					return obj;
			} catch (Exception e) {
				// A failing flavour is logged and the next one is tried.
				ErrorManager.println(e);
			}
		}
		return null;
	}
}
