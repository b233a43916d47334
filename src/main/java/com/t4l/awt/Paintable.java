package com.t4l.awt;

/**
 * Something of a fixed size that can paint itself, such as a page handed to an image writer.
 */
public interface Paintable{

	/**
	 * Width and height are in the units paint draws in from (0,0).
	 */
	public int getWidth();

	public int getHeight();

	/** Paints at (0,0) in this object's own units; highQuality asks for the best rendering. */
	public void paint(java.awt.Graphics g,boolean highQuality);
}
