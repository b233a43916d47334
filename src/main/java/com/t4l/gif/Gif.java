package com.t4l.gif;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A GIF: a global palette, frames with delays, and a loop count (the NETSCAPE2.0 extension).
 * It decodes GIF files and encodes GIF89a files whose frames all use one palette.
 */
public class Gif {
	/** One image of the GIF: its place on the screen, its palette indices and its timing. */
	public static class Frame {
		/**
		 * A transparent index of -1 means none.
		 */
		int x, y, w, h, delay, disposal, transparent = -1;
		/** The local palette (ARGB), or null for the global one. */
		int[] colors;
		byte[] px;

		/** Sets how long the frame is shown, in hundredths of a second. */
		public void setDelay(int hundredths) {
			delay = hundredths;
		}
	}

	Vector frames;
	/** The global palette, ARGB. */
	int[] colors;
	IndexColorModel model;
	int width, height, background, transparent = -1, loopCount = -1;

	/**
	 * Starts an empty GIF whose frames are mapped onto the palette; its transparent entry, if any,
	 * becomes the frames' transparent index. n is the expected number of frames (0 or less: unknown).
	 */
	public Gif(IndexColorModel palette, int n) {
		model = palette;
		colors = new int[palette.getMapSize()];
		palette.getRGBs(colors);
		transparent = palette.getTransparentPixel();
		// A negative capacity would throw; n of 0 or less gives a capacity of 1.
		frames = new Vector(Math.max(n, 1));
	}

	/** Reads a GIF. The stream is not closed. */
	public Gif(InputStream in) throws IOException {
		DataInputStream d = new DataInputStream(new BufferedInputStream(in));
		byte[] sig = new byte[6];
		d.readFully(sig);
		// Both GIF87a and GIF89a pass; the version letters are not checked.
		if (!new String(sig, "ISO-8859-1").startsWith("GIF8")) throw new IOException("Not a GIF file");
		width = u16(d);
		height = u16(d);
		int p = d.readUnsignedByte();
		background = d.readUnsignedByte();
		// The pixel aspect ratio byte is skipped.
		d.readUnsignedByte();
		// The table has 2 << size entries: a size field of 7 gives 256 colours, 0 gives 2.
		if ((p & 0x80) != 0) colors = table(d, 2 << (p & 7));
		frames = new Vector();
		// A graphic control block applies to the next image, so f is filled before its image and
		// replaced after it.
		Frame f = new Frame();
		// Reading stops at the trailer 0x3B or at the end of the stream.
		for (int b = d.read(); b != 0x3B && b != -1; b = d.read()) {
			if (b == 0x21) {
				int label = d.readUnsignedByte();
				byte[] x = blocks(d);
				// Packed flags, delay in hundredths (little-endian), transparent index; shorter
				// blocks are ignored.
				if (label == 0xF9 && x.length >= 4) {
					f.disposal = x[0] >> 2 & 7;
					f.delay = (x[1] & 255) | (x[2] & 255) << 8;
					f.transparent = (x[0] & 1) != 0 ? x[3] & 255 : -1;
				}
				else if (label == 0xFF && x.length >= 14 && new String(x, 0, 11, "ISO-8859-1").equals("NETSCAPE2.0") && x[11] == 1) {
					loopCount = (x[12] & 255) | (x[13] & 255) << 8;
				}
			}
			else if (b == 0x2C) {
				f.x = u16(d);
				f.y = u16(d);
				f.w = u16(d);
				f.h = u16(d);
				int q = d.readUnsignedByte();
				if ((q & 0x80) != 0) f.colors = table(d, 2 << (q & 7));
				int min = d.readUnsignedByte();
				// The image holds w * h pixel indices.
				f.px = readLZW(blocks(d), min, f.w * f.h);
				// Interlaced rows come in four passes: every 8th from 0, every 8th from 4, every
				// 4th from 2, every 2nd from 1. They are copied into display order.
				if ((q & 0x40) != 0) {
					byte[] px = new byte[f.px.length];
					for (int pass = 0, r = 0; pass < 4; pass++)
						for (int y = pass == 0 ? 0 : 8 >> pass; y < f.h; y += pass == 0 ? 8 : 16 >> pass)
							System.arraycopy(f.px, f.w * r++, px, f.w * y, f.w);
					f.px = px;
				}
				frames.addElement(f);
				f = new Frame();
			}
			else {
				// Any other block type stops the read.
				throw new IOException("Bad GIF block 0x" + Integer.toHexString(b));
			}
		}
	}

	/** Sets the logical screen size and the background index (-1: none). */
	public void setLogicalDisplay(Dimension size, int backgroundIndex) {
		width = size.width;
		height = size.height;
		background = backgroundIndex;
	}

	/** Sets how often the animation repeats; 0 loops forever. */
	public void setLoopCount(int n) {
		loopCount = n;
	}

	public Frame getFrameAt(int i) {
		return (Frame) frames.elementAt(i);
	}

	/**
	 * Adds a frame at (0,0). The pixels are copied and mapped onto the palette now (with
	 * Floyd-Steinberg error diffusion if dither is true); pixels with alpha below 128 become the
	 * transparent index, if the palette has one. An image that already uses the palette's own
	 * IndexColorModel is copied as it is.
	 */
	public void addFrame(BufferedImage img, boolean dither) {
		Frame f = new Frame();
		int w = f.w = img.getWidth(), h = f.h = img.getHeight();
		byte[] px = f.px = new byte[w * h];
		f.transparent = transparent;
		// With transparency, disposal 2 clears the frame so the one before does not show through
		// its transparent pixels; otherwise 1 leaves it.
		f.disposal = transparent >= 0 ? 2 : 1;
		// The same IndexColorModel object means the raster already holds palette indices.
		if (img.getColorModel() == model) {
			int[] s = img.getRaster().getPixels(0, 0, w, h, (int[]) null);
			for (int i = 0; i < s.length; i++)
				px[i] = (byte) s[i];
		}
		else {
			int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
			// Error rows have one pixel of padding on each side (3 channels each), so k starts at
			// 3 and x - 1 and x + 1 stay in range.
			int[] cur = new int[(w + 2) * 3], next = new int[(w + 2) * 3];
			Hashtable cache = new Hashtable();
			for (int y = 0, i = 0; y < h; y++) {
				for (int x = 0, k = 3; x < w; x++, i++, k += 3) {
					int c = rgb[i];
					// Transparent pixels spread no error.
					if (c >>> 24 < 128 && transparent >= 0) {
						px[i] = (byte) transparent;
						continue;
					}
					// Errors are stored times 16 (weights 7 + 3 + 5 + 1 = 16) and divided here.
					// Without dither they stay 0.
					int r = clamp((c >> 16 & 255) + cur[k] / 16), g = clamp((c >> 8 & 255) + cur[k + 1] / 16), b = clamp((c & 255) + cur[k + 2] / 16);
					int p = nearest(r << 16 | g << 8 | b, cache);
					px[i] = (byte) p;
					if (dither) {
						// The error is measured from the clamped colour to the chosen palette
						// colour.
						int[] e = new int[] {r - (colors[p] >> 16 & 255), g - (colors[p] >> 8 & 255), b - (colors[p] & 255)};
						for (int j = 0; j < 3; j++) {
							// Right neighbour 7/16, below-left 3/16, below 5/16, below-right 1/16.
							cur[k + 3 + j] += 7 * e[j];
							next[k - 3 + j] += 3 * e[j];
							next[k + j] += 5 * e[j];
							next[k + 3 + j] += e[j];
						}
					}
				}
				// The next row becomes current, and the old current row is cleared for reuse.
				int[] t = cur;
				cur = next;
				next = t;
				Arrays.fill(next, 0);
			}
		}
		frames.addElement(f);
	}

	static int clamp(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/** Returns the index of the palette colour closest to rgb, skipping the transparent entry. */
	int nearest(int rgb, Hashtable cache) {
		// The cache lives for one addFrame call, so repeated colours skip the palette scan.
		Integer key = Integer.valueOf(rgb);
		Integer v = (Integer) cache.get(key);
		if (v != null) return v.intValue();
		int best = 0, bestD = Integer.MAX_VALUE;
		for (int i = 0; i < colors.length; i++) {
			// Ties go to the lowest index; the transparent entry is never picked for an opaque
			// pixel.
			if (i == transparent) continue;
			int dr = (rgb >> 16 & 255) - (colors[i] >> 16 & 255), dg = (rgb >> 8 & 255) - (colors[i] >> 8 & 255), db = (rgb & 255) - (colors[i] & 255);
			int dd = dr * dr + dg * dg + db * db;
			if (dd < bestD) {
				bestD = dd;
				best = i;
			}
		}
		cache.put(key, Integer.valueOf(best));
		return best;
	}

	/**
	 * Returns frame index as it is shown: the frames before it are drawn and disposed in order on a
	 * transparent screen of the logical size.
	 */
	public Image renderFrame(int index) {
		// The screen starts transparent: every value is 0.
		int[] screen = new int[width * height], saved = null;
		for (int i = 0; i <= index; i++) {
			Frame f = getFrameAt(i);
			// For disposal 3 the screen is saved before drawing so it can be restored after.
			if (f.disposal == 3) saved = screen.clone();
			int[] pal = f.colors != null ? f.colors : colors;
			for (int y = 0; y < f.h && f.y + y < height; y++)
				for (int x = 0; x < f.w && f.x + x < width; x++) {
					int c = f.px[y * f.w + x] & 255;
					// Transparent and out-of-palette indices are skipped, pixels outside the
					// screen are clipped, and drawn pixels are opaque.
					if (c != f.transparent && c < pal.length) screen[(f.y + y) * width + f.x + x] = pal[c] | 0xFF000000;
				}
			// The requested frame is returned before its own disposal. Disposal 2 clears to
			// transparent.
			if (i < index && f.disposal == 2) {
				for (int y = f.y; y < f.y + f.h && y < height; y++)
					for (int x = f.x; x < f.x + f.w && x < width; x++)
						screen[y * width + x] = 0;
			}
			else if (i < index && f.disposal == 3) {
				screen = saved;
			}
		}
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, width, height, screen, 0, width);
		return bi;
	}

	/** Writes the GIF89a file. */
	public void encode(OutputStream out) throws IOException {
		// The smallest bits with 2^bits >= colours: 256 gives 8, 3 gives 2, and it is never below
		// 1.
		int bits = 1;
		while (1 << bits < colors.length)
			bits++;
		out.write("GIF89a".getBytes("ISO-8859-1"));
		u16(out, width);
		u16(out, height);
		// Global table present, with colour resolution and table size both bits - 1.
		out.write(0x80 | (bits - 1) << 4 | (bits - 1));
		// A background of -1 is written as 0.
		out.write(Math.max(background, 0));
		out.write(0);
		// The table is padded with black to 2^bits entries.
		for (int i = 0; i < 1 << bits; i++) {
			int c = i < colors.length ? colors[i] : 0;
			out.write(c >> 16 & 255);
			out.write(c >> 8 & 255);
			out.write(c & 255);
		}
		// No NETSCAPE2.0 block is written unless a loop count was set.
		if (loopCount >= 0) {
			out.write(new byte[] {0x21, (byte) 0xFF, 11});
			out.write("NETSCAPE2.0".getBytes("ISO-8859-1"));
			out.write(new byte[] {3, 1});
			u16(out, loopCount);
			out.write(0);
		}
		for (int i = 0; i < frames.size(); i++) {
			Frame f = getFrameAt(i);
			out.write(new byte[] {0x21, (byte) 0xF9, 4, (byte) (f.disposal << 2 | (f.transparent >= 0 ? 1 : 0))});
			u16(out, f.delay);
			// Without transparency the flag is off and the index byte is 0.
			out.write(Math.max(f.transparent, 0));
			out.write(0);
			out.write(0x2C);
			u16(out, f.x);
			u16(out, f.y);
			u16(out, f.w);
			u16(out, f.h);
			// No local table, and not interlaced.
			out.write(0);
			// GIF needs a minimum code size of at least 2, so a 2-colour palette still codes with
			// 2.
			writeLZW(out, f.px, Math.max(bits, 2));
		}
		out.write(0x3B);
		out.flush();
	}

	/** Bits packed least significant first, as GIF's LZW codes are. */
	static class BitOut extends ByteArrayOutputStream {
		int acc, n;

		void put(int code, int bits) {
			// acc holds n pending bits, and the code goes above them. write() keeps the low 8
			// bits.
			acc |= code << n;
			for (n += bits; n >= 8; n -= 8, acc >>>= 8)
				write(acc);
		}
	}

	/** LZW-encodes the pixels with the given minimum code size and writes them as data sub-blocks. */
	static void writeLZW(OutputStream out, byte[] px, int min) throws IOException {
		int clear = 1 << min, next = clear + 2, bits = min + 1;
		// 8192 open-addressing slots for at most 4096 codes, so the table is never more than half
		// full.
		int[] keys = new int[8192], codes = new int[8192];
		Arrays.fill(keys, -1);
		BitOut o = new BitOut();
		o.put(clear, bits);
		// px must hold at least one pixel.
		int prefix = px[0] & 255;
		for (int i = 1; i < px.length; i++) {
			// prefix << 8 | c is unique per string; the multiply-shift keeps the top 13 bits, 0 to
			// 8191.
			int c = px[i] & 255, key = prefix << 8 | c, h = key * 0x9E3779B1 >>> 19;
			while (keys[h] != -1 && keys[h] != key)
				h = (h + 1) & 8191;
			// A known string grows by one byte, and nothing is written yet.
			if (keys[h] == key) {
				prefix = codes[h];
				continue;
			}
			o.put(prefix, bits);
			// At 4096 codes the table is full: a clear code is sent and the table restarts.
			if (next < 4096) {
				keys[h] = key;
				codes[h] = next++;
				// Codes widen once the next code no longer fits: with min 8, 9 bits last until
				// code 512.
				if (next > 1 << bits) bits++;
			}
			else {
				o.put(clear, bits);
				Arrays.fill(keys, -1);
				next = clear + 2;
				bits = min + 1;
			}
			prefix = c;
		}
		o.put(prefix, bits);
		// the decoder adds one more entry on reading the last code, which may widen the codes
		if (next == 1 << bits && bits < 12) bits++;
		o.put(clear + 1, bits);
		// Writes the last partial byte.
		if (o.n > 0) o.write(o.acc);
		byte[] b = o.toByteArray();
		out.write(min);
		// Sub-blocks of at most 255 bytes, each after its length byte; a zero length ends the
		// data.
		for (int i = 0; i < b.length; i += 255) {
			out.write(Math.min(255, b.length - i));
			out.write(b, i, Math.min(255, b.length - i));
		}
		out.write(0);
	}

	/** LZW-decodes n pixels; missing data leaves the rest 0. */
	static byte[] readLZW(byte[] data, int min, int n) {
		byte[] out = new byte[n];
		int[] prefix = new int[4096], len = new int[4096];
		byte[] suffix = new byte[4096], first = new byte[4096];
		// old is -1 while no code has been read since a clear.
		int clear = 1 << min, next = clear + 2, bits = min + 1, old = -1, pos = 0, acc = 0, nacc = 0;
		for (int i = 0; i < clear; i++) {
			suffix[i] = first[i] = (byte) i;
			len[i] = 1;
		}
		for (int i = 0; pos < n;) {
			while (nacc < bits && i < data.length) {
				acc |= (data[i++] & 255) << nacc;
				nacc += 8;
			}
			// When the data runs out the remaining pixels stay 0.
			if (nacc < bits) break;
			int code = acc & (1 << bits) - 1;
			acc >>>= bits;
			nacc -= bits;
			if (code == clear) {
				next = clear + 2;
				bits = min + 1;
				old = -1;
				continue;
			}
			// Stops at the end code, at a code beyond the table, or at a new code with no previous
			// one.
			if (code == clear + 1 || code > next || code == next && old < 0) break;
			if (old >= 0 && next < 4096) {
				prefix[next] = old;
				first[next] = first[old];
				// For code == next, the new string is old plus old's first byte.
				suffix[next] = code < next ? first[code] : first[old];
				len[next] = len[old] + 1;
				// At 12 bits the width stays, and the table stops growing until a clear.
				if (++next == 1 << bits && bits < 12) bits++;
			}
			int l = len[code];
			// The string is written backwards along its prefixes; bytes beyond n are dropped.
			for (int c = code, p = pos + l - 1; p >= pos; c = prefix[c], p--)
				if (p < n) out[p] = suffix[c];
			pos += l;
			old = code;
		}
		return out;
	}

	static int u16(DataInputStream d) throws IOException {
		// Little-endian.
		return d.readUnsignedByte() | d.readUnsignedByte() << 8;
	}

	static void u16(OutputStream out, int v) throws IOException {
		out.write(v & 255);
		out.write(v >> 8 & 255);
	}

	static int[] table(DataInputStream d, int n) throws IOException {
		int[] t = new int[n];
		for (int i = 0; i < n; i++)
			t[i] = 0xFF000000 | d.readUnsignedByte() << 16 | d.readUnsignedByte() << 8 | d.readUnsignedByte();
		return t;
	}

	/** Reads data sub-blocks up to the empty one and returns their bytes joined. */
	static byte[] blocks(DataInputStream d) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[255];
		// A zero-length sub-block ends the data.
		for (int n = d.readUnsignedByte(); n > 0; n = d.readUnsignedByte()) {
			d.readFully(buf, 0, n);
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}
}
