/*
 * Only the write parameters differ from the base toolkit.
 */
package com.t4l.image;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;

/** Reads and writes TIFF (LZW compressed, with alpha) through javax.imageio. */
public class TiffImageToolkit extends BasicJavaImageToolkit {
	public TiffImageToolkit() {
		super("tiff", "TIFF", true, new String[] {"tif", "tiff"}, new String[] {"tif", "tiff"});
	}

	protected ImageWriteParam getWriteParam(ImageWriter w) {
		ImageWriteParam p = w.getDefaultWriteParam();
		// The explicit mode must come first, because setCompressionType throws in any other mode.
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		p.setCompressionType("LZW");
		return p;
	}
}
