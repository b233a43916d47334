/*
 * Stand-in for com.sun.jimi.core.JimiWriter of the Jimi image library (not served by any
 * registry). It writes only a minimal PICT: version 2, one unpacked 32-bit DirectBitsRect.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.image.PixelGrabber;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes one image as a PICT (version 2, one unpacked 32-bit direct-pixel image). */
public class JimiWriter {
	int w, h;
	int[] pixels;

	JimiWriter() {
	}

	/** Takes the pixels of the image to write. */
	public void setSource(Image image) throws JimiException {
		PixelGrabber g = new PixelGrabber(image, 0, 0, -1, -1, true);
		try {
			if (!g.grabPixels()) throw new JimiException("Could not read the image");
		}
		catch (InterruptedException e) {
			throw new JimiException(e.toString());
		}
		w = g.getWidth();
		h = g.getHeight();
		pixels = (int[]) g.getPixels();
	}

	/** Writes the image; alpha is dropped (the pad byte of each pixel is 0). */
	public void putImage(OutputStream out) throws JimiException {
		int rowBytes = w * 4;
		if (rowBytes > 0x3FFF) throw new JimiException("Image too wide for PICT: " + w);
		try {
			DataOutputStream d = new DataOutputStream(out);
			d.write(new byte[512]);
			d.writeShort(112 + h * rowBytes); // picSize (low 16 bits)
			rect(d);
			d.writeInt(0x001102FF); // version 2
			d.writeShort(0x0C00); // extended version 2 header: 72 dpi, source rectangle
			d.writeInt(0xFFFE0000);
			d.writeInt(0x00480000);
			d.writeInt(0x00480000);
			rect(d);
			d.writeInt(0);
			d.writeShort(0x009A); // DirectBitsRect
			d.writeInt(0xFF); // baseAddr
			d.writeShort(0x8000 | rowBytes);
			rect(d);
			d.writeShort(0); // pmVersion
			d.writeShort(1); // packType: unpacked
			d.writeInt(0); // packSize
			d.writeInt(0x00480000);
			d.writeInt(0x00480000);
			d.writeShort(16); // pixelType: RGBDirect
			d.writeShort(32); // pixelSize
			d.writeShort(3); // cmpCount
			d.writeShort(8); // cmpSize
			d.writeInt(0); // planeBytes
			d.writeInt(0); // pmTable
			d.writeInt(0); // pmReserved
			rect(d); // srcRect
			rect(d); // dstRect
			d.writeShort(0); // mode: srcCopy
			for (int i = 0; i < pixels.length; i++)
				d.writeInt(pixels[i] & 0xFFFFFF);
			d.writeShort(0x00FF);
			d.flush();
		}
		catch (IOException e) {
			throw new JimiException(e.toString());
		}
	}

	void rect(DataOutputStream d) throws IOException {
		d.writeShort(0);
		d.writeShort(0);
		d.writeShort(h);
		d.writeShort(w);
	}
}
