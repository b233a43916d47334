package com.t4l.xml;

import java.io.OutputStream;
import java.util.zip.CRC32;

/** Discards what is written, keeping only its size and CRC32. */
public class CRCFakeOutputStream extends OutputStream {
	private final CRC32 crc = new CRC32();
	private int size = 0;

	public void write(int b) {
		crc.update(b);
		size++;
	}

	public void write(byte[] b, int off, int len) {
		crc.update(b, off, len);
		size += len;
	}

	public int size() {
		return size;
	}

	public long getChecksum() {
		return crc.getValue();
	}
}
