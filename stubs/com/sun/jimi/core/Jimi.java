/*
 * Stand-in for com.sun.jimi.core.Jimi of the Jimi image library (not served by any registry).
 * Only PICT writing is offered.
 */
package com.sun.jimi.core;

import java.io.OutputStream;

/** Entry point: makes writers by MIME type. */
public class Jimi {
	/** Returns a writer for "image/pict"; other types are not supported. */
	public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws JimiException {
		if (!"image/pict".equals(mimeType)) throw new JimiException("No encoder for " + mimeType);
		return new JimiWriter();
	}
}
