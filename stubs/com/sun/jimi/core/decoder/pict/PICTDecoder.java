/*
 * Stand-in for com.sun.jimi.core.decoder.pict.PICTDecoder of the Jimi image library (not served by
 * any registry). It reads only what the stand-in JimiWriter writes: a version 2 PICT holding one
 * unpacked 32-bit DirectBitsRect.
 */
package com.sun.jimi.core.decoder.pict;

import com.sun.jimi.core.JimiDecoder;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImageFactory;

import java.awt.image.ImageProducer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Decodes a version 2 PICT made of one unpacked 32-bit DirectBitsRect. */
public class PICTDecoder implements JimiDecoder {
	public ImageProducer decode(InputStream in, JimiImageFactory factory) throws JimiException {
		try {
			DataInputStream d = new DataInputStream(in);
			d.skipBytes(512 + 2 + 8); // header, picSize, picFrame
			if (d.readInt() != 0x001102FF) throw new JimiException("Not a version 2 PICT");
			ImageProducer p = null;
			while (true) {
				int op = d.readUnsignedShort();
				if (op == 0x00FF) break;
				if (op == 0x0C00) {
					d.skipBytes(24);
				}
				else if (op == 0x009A && p == null) {
					d.skipBytes(4); // baseAddr
					int rowBytes = d.readUnsignedShort() & 0x3FFF;
					int top = d.readShort(), left = d.readShort();
					int h = d.readShort() - top, w = d.readShort() - left;
					d.skipBytes(2);
					int packType = d.readShort();
					d.skipBytes(14);
					int pixelSize = d.readShort();
					if (packType != 1 || pixelSize != 32) throw new JimiException("Unsupported PICT pixel map");
					d.skipBytes(16 + 18); // rest of the PixMap, srcRect, dstRect, mode
					int[] px = new int[w * h];
					byte[] row = new byte[rowBytes];
					for (int y = 0; y < h; y++) {
						d.readFully(row);
						for (int x = 0, i = 1; x < w; x++, i += 4)
							px[y * w + x] = 0xFF000000 | (row[i] & 0xFF) << 16 | (row[i + 1] & 0xFF) << 8 | (row[i + 2] & 0xFF);
					}
					p = factory.createProducer(w, h, px);
				}
				else {
					throw new JimiException("Unsupported PICT opcode 0x" + Integer.toHexString(op));
				}
			}
			if (p == null) throw new JimiException("No image in PICT");
			return p;
		}
		catch (IOException e) {
			throw new JimiException(e.toString());
		}
	}
}
