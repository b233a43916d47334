package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A resource whose bytes come from an encoder (an image as PNG or JPEG...). While caching is
 * active the encoded bytes are kept, so the real write after a comparison does not encode again.
 */
public abstract class EncodedResourceWriter implements ResourceWriter {
	private boolean caching = false;
	private byte[] cache;

	/** Encodes the resource to out. */
	protected abstract void encode(OutputStream out) throws IOException;

	public void setCachingActive(boolean active) {
		caching = active;
		// Turning caching off frees the kept bytes; the next active period encodes afresh.
		if (!active)
			cache = null;
	}

	public void outputResource(OutputStream out) throws IOException {
		if (!caching) {
			encode(out);
			return;
		}
		// Only the first call encodes; later calls write the same bytes, even if the source
		// changed meanwhile.
		if (cache == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			encode(bytes);
			cache = bytes.toByteArray();
		}
		out.write(cache);
	}

	public boolean isComparable() {
		return true;
	}
}
