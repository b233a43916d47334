/*
 * Stand-in for com.sun.jimi.core.JimiException of the Jimi image library (not served by any
 * registry): the checked exception of the stand-in's PICT reader and writer.
 */
package com.sun.jimi.core;

/** Thrown when an image cannot be decoded or encoded. */
public class JimiException extends Exception {
	public JimiException(String message) {
		super(message);
	}
}
