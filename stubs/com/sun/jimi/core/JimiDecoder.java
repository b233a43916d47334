/*
 * Stand-in for com.sun.jimi.core.JimiDecoder of the Jimi image library (not served by any
 * registry): a decoder of one image format.
 */
package com.sun.jimi.core;

import java.awt.image.ImageProducer;
import java.io.InputStream;

/** Decodes one image from a stream. */
public interface JimiDecoder {
	/** Reads the whole image and returns it as a producer made by the factory. */
	ImageProducer decode(InputStream in, JimiImageFactory factory) throws JimiException;
}
