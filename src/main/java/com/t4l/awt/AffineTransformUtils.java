package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * Helpers for affine transforms.
 */
public class AffineTransformUtils{

	/**
	 * Returns the transform that maps a1 to a2, b1 to b2 and c1 to c2. The three source points
	 * must not lie on one line.
	 */
	public static AffineTransform createTransform(Point2D a1,Point2D b1,Point2D c1,Point2D a2,Point2D b2,Point2D c2){
		AffineTransform t = fromUnit(a2,b2,c2);
		try{
			// The inverse applies first: a source point goes back to unit space, then out to the
			// targets.
			t.concatenate(fromUnit(a1,b1,c1).createInverse());
		}
		catch(NoninvertibleTransformException ex){
			throw new IllegalArgumentException("The source points lie on one line.");
		}
		return t;
	}

	/** Maps (0,0), (1,0) and (0,1) to a, b and c. */
	private static AffineTransform fromUnit(Point2D a,Point2D b,Point2D c){
		// The columns are the edge vectors b-a and c-a; a is the translation.
		return new AffineTransform(b.getX()-a.getX(),b.getY()-a.getY(),c.getX()-a.getX(),c.getY()-a.getY(),a.getX(),a.getY());
	}
}
