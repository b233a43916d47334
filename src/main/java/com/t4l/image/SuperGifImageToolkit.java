package com.t4l.image;

import com.t4l.awt.ColorReducer;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.io.OutputStream;

/**
 * Writes GIF with all options of the GIF editor (GifFramePanel): palette, colors, diffusion
 * dither and a transparent background. Reading is GifImageToolkit's.
 */
public class SuperGifImageToolkit extends GifImageToolkit {
	/**
	 * type and settings are ignored; every option comes from the GifFramePanel preferences.
	 */
	public String writeImage(Paintable p, OutputStream os, String type, Object settings) {
		PreferenceManager prefs = PreferenceManager.roaming;
		String k = GifFramePanel.KEY;
		int w = p.getWidth(), h = p.getHeight();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		VisualCanvas vc = null;
		// Without transparency the background is white and every pixel opaque, so the palette gets
		// no transparent entry.
		if (!prefs.getBoolean(k + "transparency", true)) {
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
		}
		else if (p instanceof VisualCanvas && ((VisualCanvas) p).isFillActive()) {
			// The canvas fill is left out so that the background becomes transparent.
			vc = (VisualCanvas) p;
			vc.setFillActive(false);
		}
		try {
			p.paint(g, true);
		}
		finally {
			g.dispose();
			// The canvas fill is turned back on even when painting throws.
			if (vc != null) vc.setFillActive(true);
		}
		try {
			// The opaque pixels are gathered at the front; Gif makes alpha below 128 transparent.
			int[] argb = bi.getRGB(0, 0, w, h, null, 0, w);
			int n = 0;
			for (int i = 0; i < argb.length; i++)
				if (argb[i] >>> 24 >= 128) argb[n++] = argb[i];
			Gif gif = new Gif(createPalette(argb, n, prefs.getInt(k + "colors", 256), prefs.getBoolean(k + "grays", false),
				prefs.getBoolean(k + "basic", false), n < argb.length), 1);
			gif.addFrame(bi, prefs.getBoolean(k + "diffusion", false));
			gif.setLogicalDisplay(new Dimension(w, h), -1);
			gif.encode(os);
			return null;
		}
		catch (Throwable t) {
			ErrorManager.println(t);
			return "An error occurred while trying to export a gif image.  Please see the error log for more information.";
		}
	}

	/**
	 * A palette of up to numColors grays, the 216 web safe colors, or else the numColors colors
	 * that best fit the first n pixels of argb; with transparent a transparent entry is added last.
	 */
	static IndexColorModel createPalette(int[] argb, int n, int numColors, boolean grays, boolean basic, boolean transparent) {
		int[] c;
		if (grays) {
			// At least 2 grays. At most 255 when an entry is reserved for transparency, so the
			// palette fits 256 entries of 8 bits.
			c = new int[Math.max(2, Math.min(numColors, transparent ? 255 : 256))];
			for (int i = 0; i < c.length; i++)
				c[i] = i * 255 / (c.length - 1) * 0x10101;
		}
		else if (basic) {
			c = new int[216];
			for (int i = 0; i < c.length; i++)
				c[i] = i / 36 * 51 << 16 | i / 6 % 6 * 51 << 8 | i % 6 * 51;
		}
		else {
			ColorReducer cr = new ColorReducer();
			cr.addColors(argb, n, false);
			cr.reduceTo(numColors);
			return cr.getIndexColorModel(transparent);
		}
		int[] all = new int[c.length + (transparent ? 1 : 0)];
		System.arraycopy(c, 0, all, 0, c.length);
		// The added last entry is left 0 and becomes the transparent index, c.length; -1 means no
		// transparent index.
		return new IndexColorModel(8, all.length, all, 0, false, transparent ? c.length : -1, DataBuffer.TYPE_BYTE);
	}

	public ImageToolkitEditor getEditor() {
		// The GIF editor shows GifFramePanel, whose preferences this toolkit reads.
		if (editor == null) editor = new GifImageToolkitEditor(this);
		return editor;
	}
}
