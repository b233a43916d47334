/*
 * Stand-in for com.sun.jimi.core.decoder.pict.PICTDecoderFactory of the Jimi image library (not
 * served by any registry).
 */
package com.sun.jimi.core.decoder.pict;

import com.sun.jimi.core.JimiDecoder;
import com.sun.jimi.core.JimiDecoderFactory;

/** Makes PICT decoders. */
public class PICTDecoderFactory implements JimiDecoderFactory {
	public JimiDecoder createDecoder() {
		return new PICTDecoder();
	}
}
