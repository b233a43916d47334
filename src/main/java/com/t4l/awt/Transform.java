package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * A mapping of the plane that need not be affine, such as an image warp.
 */
public interface Transform{

	/** Returns the mapped shape; curves are flattened where the mapping is not affine. */
	public Shape transform(Shape s);

	/** Maps src into dst, or into a new point when dst is null, and returns it. */
	public Point2D transform(Point2D src,Point2D dst);
}
