package com.t4l.image;

/** Reads and writes Windows bitmaps (24-bit, on white) through javax.imageio. */
public class BmpImageToolkit extends BasicJavaImageToolkit {
	public BmpImageToolkit() {
		// BMP is written without alpha, on white. "bm" is read but only "bmp" is written.
		super("bmp", "BMP", false, new String[] {"bmp", "bm"}, new String[] {"bmp"});
	}
}
