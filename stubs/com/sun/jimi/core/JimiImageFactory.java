/*
 * Stand-in for com.sun.jimi.core.JimiImageFactory of the Jimi image library (not served by any
 * registry): where decoded pixels are stored.
 */
package com.sun.jimi.core;

import java.awt.image.ImageProducer;

/** Turns decoded pixels into an image producer. */
public interface JimiImageFactory {
	/** Returns a producer of the given row-major ARGB pixels. */
	ImageProducer createProducer(int width, int height, int[] argb);
}
