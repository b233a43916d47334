/*
 * Adds an EPS writer to BasicJavaImageToolkit by overriding write: the inherited writeImage paints
 * onto an opaque RGB image and passes it here. A PostScript header then sets up a colorimage call
 * that reads the pixel rows as hex text straight from the file.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/** Writes Encapsulated PostScript holding the picture as an RGB image (on white), 1 pixel = 1 point. */
public class EpsImageToolkit extends BasicJavaImageToolkit {
	static final char[] HEX = "0123456789abcdef".toCharArray();

	public EpsImageToolkit() {
		super("eps", "EPS", false, new String[0], new String[] {"eps"});
	}

	protected void write(BufferedImage bi, OutputStream os) throws IOException {
		int w = bi.getWidth(), h = bi.getHeight();
		// The matrix [w 0 0 -h 0 h] flips the y axis so that the first data row is drawn at the
		// top.
		StringBuffer sb = new StringBuffer("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 ").append(w).append(' ').append(h)
			.append("\n%%LanguageLevel: 2\n%%EndComments\ngsave\n/line ").append(w * 3).append(" string def\n")
			.append(w).append(' ').append(h).append(" scale\n").append(w).append(' ').append(h).append(" 8 [").append(w)
			.append(" 0 0 -").append(h).append(" 0 ").append(h).append("]\n{currentfile line readhexstring pop} false 3 colorimage\n");
		os.write(sb.toString().getBytes("US-ASCII"));
		int[] row = new int[w];
		// Each pixel takes six hex digits, with a newline after every 40 pixels plus one ending
		// the row; for w = 100 that is 600 + 2 + 1 = 603 bytes.
		byte[] line = new byte[w * 6 + w / 40 + 1];
		for (int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			int n = 0;
			for (int x = 0; x < w; x++) {
				// Shifts 20, 16, …, 0 give the red, green and blue nibbles and drop alpha.
				for (int s = 20; s >= 0; s -= 4)
					line[n++] = (byte) HEX[row[x] >> s & 15];
				// PostScript lines must stay short.
				if (x % 40 == 39) line[n++] = '\n';
			}
			line[n++] = '\n';
			os.write(line, 0, n);
		}
		os.write("grestore\nshowpage\n%%EOF\n".getBytes("US-ASCII"));
		os.flush();
	}
}
