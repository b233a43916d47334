/*
 * Counts the bytes that pass through a wrapped stream, and sends every increase through counted so
 * a subclass can act after each read or skip.
 */
package com.t4l.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Counts the bytes read and skipped through it. */
public class MeasuredInputStream extends FilterInputStream {
	private long count;

	public MeasuredInputStream(InputStream in) {
		super(in);
	}

	public long getBytesRead() {
		return count;
	}

	public int read() throws IOException {
		int b = super.read();
		if (b != -1)
			counted(1);
		return b;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		// End of stream (-1) and zero-length reads add nothing to the count.
		if (n > 0)
			counted(n);
		return n;
	}

	public long skip(long n) throws IOException {
		long k = super.skip(n);
		counted(k);
		return k;
	}

	/** Adds n bytes to the count. */
	protected void counted(long n) {
		count += n;
	}
}
