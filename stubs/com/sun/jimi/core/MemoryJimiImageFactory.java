/*
 * Stand-in for com.sun.jimi.core.MemoryJimiImageFactory of the Jimi image library (not served by
 * any registry): keeps decoded images in memory.
 */
package com.sun.jimi.core;

import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

/** Keeps the decoded pixels in memory and serves them from a MemoryImageSource. */
public class MemoryJimiImageFactory implements JimiImageFactory {
	public ImageProducer createProducer(int width, int height, int[] argb) {
		return new MemoryImageSource(width, height, argb, 0, width);
	}
}
