/*
 * Stand-in for com.sun.jimi.core.JimiReader of the Jimi image library (not served by any
 * registry): reads one image with a decoder from the given factory.
 */
package com.sun.jimi.core;

import java.awt.image.ImageProducer;
import java.io.InputStream;

/** Reads one image from a stream. The image is decoded completely by the constructor. */
public class JimiReader {
	ImageProducer producer;

	protected JimiReader(JimiImageFactory imageFactory, JimiDecoderFactory decoderFactory, InputStream in) throws JimiException {
		producer = decoderFactory.createDecoder().decode(in, imageFactory);
	}

	/** Decoding always finishes before the constructor returns, so a reader is always blocking. */
	public void setBlocking(boolean blocking) {
	}

	/** Returns the producer of the decoded image. */
	public ImageProducer getImageProducer() {
		return producer;
	}
}
