package com.t4l.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a document zip written through XMLZipOutputStream: a first byte 'O' is returned as the
 * 'P' of the zip signature, so ZipInputStream can read it. Other zips pass unchanged.
 */
public class XMLZipInputStream extends FilterInputStream {
	private boolean first = true;

	public XMLZipInputStream(InputStream in) {
		super(in);
	}

	public int read() throws IOException {
		int b = in.read();
		if (first && b != -1) {
			first = false;
			if (b == 'O')
				return 'P';
		}
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = in.read(b, off, len);
		if (first && n > 0) {
			first = false;
			if (b[off] == 'O')
				b[off] = 'P';
		}
		return n;
	}

	public long skip(long n) throws IOException {
		long r = in.skip(n);
		if (r > 0)
			first = false;
		return r;
	}

	public boolean markSupported() {
		return false;
	}
}
