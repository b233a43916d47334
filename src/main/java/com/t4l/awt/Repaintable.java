package com.t4l.awt;

import java.awt.Rectangle;

/**
 * The view that shows objects and repaints them when they change.
 */
public interface Repaintable{

	/** Returns the screen rectangle the objects cover. */
	public Rectangle getBounds(Object[] objs);

	/**
	 * Repaints the whole view.
	 */
	public void repaintAll();

	/**
	 * Repaints the screen area of one object.
	 */
	public void repaint(Object obj);

	/** Repaints a screen rectangle. */
	public void repaint(Rectangle r);

	/**
	 * Repaints the screen areas of several objects.
	 */
	public void repaint(Object[] objs);
}
