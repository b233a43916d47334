package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Reads the small JPEG preview that cameras store in the EXIF block of a JPEG file. */
public class ExifThumbnailReader {
	/** Returns the EXIF thumbnail of a JPEG file, or null if the file is no JPEG or has none. */
	public static BufferedImage getThumbnail(File file) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			if (in.readUnsignedShort() != 0xFFD8) return null;
			while (true) {
				int marker = in.readUnsignedShort();
				// The metadata segments all come before the first scan.
				if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) return null;
				// The segment length counts its own two bytes, which have already been read.
				byte[] b = new byte[in.readUnsignedShort() - 2];
				in.readFully(b);
				// The TIFF structure begins after the 6-byte "Exif\0\0" signature, and all its
				// offsets are relative to that start.
				if (marker == 0xFFE1 && b.length > 14 && new String(b, 0, 6, "ISO-8859-1").equals("Exif\0\0")) return read(b, 6);
			}
		}
		finally {
			in.close();
		}
	}

	/** Finds the thumbnail through the second IFD of the TIFF structure starting at t. */
	static BufferedImage read(byte[] b, int t) throws IOException {
		// "II" means little-endian; anything else is read as big-endian ("MM").
		boolean le = b[t] == 'I';
		int ifd = get(b, t + 4, 4, le);
		// Skips the first IFD (a 2-byte count and 12 bytes per entry) to read the offset of the
		// next IFD, which describes the thumbnail. 0 means there is none.
		ifd = get(b, t + ifd + 2 + 12 * get(b, t + ifd, 2, le), 4, le);
		if (ifd == 0) return null;
		int off = -1, len = -1;
		for (int i = 0, n = get(b, t + ifd, 2, le); i < n; i++) {
			int e = t + ifd + 2 + 12 * i, tag = get(b, e, 2, le);
			// 0x201 and 0x202 are the JPEG thumbnail's offset and length tags; the value sits 8
			// bytes into the entry.
			if (tag == 0x201) off = get(b, e + 8, 4, le);
			else if (tag == 0x202) len = get(b, e + 8, 4, le);
		}
		// Rejects offsets and lengths that are missing or run past the segment.
		if (off < 0 || len <= 0 || t + off + len > b.length) return null;
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream(b, t + off, len));
		return bi == null ? null : BasicJavaImageToolkit.toARGB(bi);
	}

	/** An unsigned n-byte number at i, in the byte order of the block. */
	static int get(byte[] b, int i, int n, boolean le) {
		int v = 0;
		for (int k = 0; k < n; k++)
			v |= (b[i + k] & 255) << 8 * (le ? k : n - 1 - k);
		return v;
	}
}
