package com.t4l.xml;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Marks a document zip: the first byte, the 'P' of the zip signature, is written as 'O'.
 * XMLZipInputStream undoes it. Every other byte passes unchanged.
 */
public class XMLZipOutputStream extends FilterOutputStream {
	private boolean first = true;

	public XMLZipOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		if (first) {
			first = false;
			if (b == 'P')
				b = 'O';
		}
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (first && len > 0) {
			write(b[off]);
			off++;
			len--;
		}
		out.write(b, off, len);
	}
}
