/*
 * Stand-in for com.sun.jimi.core.JimiDecoderFactory of the Jimi image library (not served by any
 * registry): makes decoders of one format.
 */
package com.sun.jimi.core;

/** Makes decoders of one image format. */
public interface JimiDecoderFactory {
	JimiDecoder createDecoder();
}
