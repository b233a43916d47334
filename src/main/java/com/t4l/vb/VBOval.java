package com.t4l.vb;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.tree.TreeNode;

/**
 * a closed path which ends where it begins, and fits the bounding rectangle of the VBOval.
 */

public class VBOval extends VBCurve implements  Serializable, TreeNode {
	
	private static final long serialVersionUID = -957195739775490733L;

	/**
	 * Ovals hold no point list; shape comes only from bounds.
	 */
	int npoints = 0;
	
	// if so, we close the path.
	protected boolean closed = false;
	
	// the bounding rectangle of the oval
	Rectangle bounds = new Rectangle(0, 0, 100, 100);
	
	/**
	 * @return true
	 */
	public boolean isClosed() {
		// Always closed, whatever the closed field holds.
		return true;
	}
	
    /** writes out the curve */
    private void writeObject(ObjectOutputStream out) throws IOException {
    	// Marker float and bounds only; fill, frame, stroke and IDs are not written by this class.
    	out.writeFloat(VBAnimation.versionNumber);
    	out.writeObject(bounds);
    }
	
    /** reads in a curve */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    	in.readFloat();
    	bounds = (Rectangle)in.readObject();
    }
    
	/**
	 * a copy constructor
	 */
	public VBOval (VBOval c) {
		assign(c);
	}
	
	/**
	 * a constructor for a new VBOval
	 */
	
	public VBOval () {
		// A new oval is complete at once, since there are no points to add.
		setValue("FINISHED", new Boolean(true));
	}
	
	/**
	 * An oval with bounding rectangle bounds
	 */
	public VBOval (int x, int y, int width, int height) {
		this();
		bounds.setBounds(x, y, width, height);
	}
	
	/**
	 * assigns the contents of who to this VBOval
	 */
	public void assign(final VBFrameComponent who) {
		 super.assign(who);
		 Runnable runnable = new Runnable() {
			 public void run() {
				 setValue("FINISHED", new Boolean(true));
				    // This check runs only after super.assign(who) has already finished.
				    if (!(who instanceof VBOval))
				    	throw new RuntimeException("Illegal attempt to assign a " + who.getClass().getName() + " to a VBCurve.");
			     VBOval c = (VBOval)who;
			     setValue("PARENT", c.getValue("PARENT"));
			     // IDs are copied too, so the copy has the same identity as the source.
			     uniqueID = who.getUniqueID();
			     linkID = who.getLinkID();
			     fill = c.fill;
			     frame = c.frame;
			     strokeWidth = c.strokeWidth;
			     bounds.setBounds(c.bounds);
			     if (c.getValue("NAME") != null) setValue("NAME", c.getValue("NAME"));
			     recalculate();
			 }
		 };
		 VBCurve.runInEventDispatchThread(runnable, true);
	}
	
	/**
	 * @return a duplicate of this VBOval
	 */
	public Object clone() {
		return new VBOval(this);
	}
	
	/**
	 * translates this VBOval by (dx, dy).
	 */
	public void translate (int dx, int dy) {
		super.translate(dx, dy);
		bounds.translate(dx, dy);
		if (fill instanceof GradientPaint) {
			GradientPaint f = (GradientPaint)fill;
			Point p1 = new Point((int)f.getPoint1().getX(), (int)f.getPoint1().getY());
			Point p2 = new Point((int)f.getPoint2().getX(), (int)f.getPoint2().getY());
			p1.translate(dx, dy);
			p2.translate(dx, dy);
			fill = new GradientPaint(p1, f.getColor1(), p2, f.getColor2(), f.isCyclic());
		}
		recalculate();
	}
	
	/**
	 * update the bounds of the oval
	 */
	public void setBounds(Rectangle r) {
		Rectangle oldR = getBounds();
		bounds.setBounds(r);
		// Gradient endpoints are rounded to ints, then moved to the same relative place in the new
		// box: x=50 in old 0..100 becomes x=100 in new 0..200.
		if (fill instanceof GradientPaint) {
			Point p1 = new Point((int)(0.5+((GradientPaint)fill).getPoint1().getX()), (int)(0.5+(((GradientPaint)fill).getPoint1().getY())));
			Point p2 = new Point((int)(0.5+((GradientPaint)fill).getPoint2().getX()), (int)(0.5+((GradientPaint)fill).getPoint2().getY()));
			// moving p1 and p2 to the same relative position in the new dimensions that they had in the old dimensions
			p1.x = (int) (0.5 + ((float)p1.x - oldR.x) * r.width / oldR.width + r.x);
			p1.y = (int) (0.5 + ((float)p1.y - oldR.y) * r.height / oldR.height + r.y);
			p2.x = (int) (0.5 + ((float)p2.x - oldR.x) * r.width / oldR.width + r.x);
			p2.y = (int) (0.5 + ((float)p2.y - oldR.y) * r.height / oldR.height + r.y);
			GradientPaint old = (GradientPaint)fill;
			fill = new GradientPaint(p1, old.getColor1(), p2, old.getColor2(), old.isCyclic());
		}
		// Scales stroke by the smaller side ratio: doubling both sides doubles it, and widening
		// alone leaves it. A zero old width or height leaves it as it is.
		if (oldR.width > 0 && oldR.height > 0)
			strokeWidth = strokeWidth * Math.min((float)r.width / oldR.width, (float)r.height / oldR.height);
		recalculate();
	}
	
	/**
	 * we can't add points to VBOvals; they only have a bounding box
	 * @param x
	 * @param y
	 */
	public void addPoint(int x, int y) {
	}
	
	/**
	 * @see com.t4l.vb.VBCurve#getHeight()
	 */
	
	public int getHeight() {
		return bounds.height;
	}
	
	/**
	 * @see com.t4l.vb.VBCurve#getWidth()
	 */
	
	public int getWidth() {
		return bounds.width;
	}
	
	/**
	 * @see com.t4l.vb.VBCurve#equals(java.lang.Object)
	 */
	
	public boolean equals(Object obj) {
		if (!(obj instanceof VBOval)) return false;
		VBOval c = (VBOval)obj;
		if (!(bounds.equals(c.bounds))) return false;
		// Gradients are compared only by colours and endpoints, so the cyclic flag is ignored;
		// mixed fill types fall through to an identity check.
		if ((fill instanceof Color) && (c.fill instanceof Color)) {
			if (!(fill.equals(c.fill))) return false;
		} else if ((fill instanceof GradientPaint) && (c.fill instanceof GradientPaint)) {
			GradientPaint g1 = (GradientPaint)fill;
			GradientPaint g2 = (GradientPaint)c.fill;
			if (!(g1.getColor1().equals(g2.getColor1()))) return false;
			if (!(g1.getColor2().equals(g2.getColor2()))) return false;
			if (!(g1.getPoint1().equals(g2.getPoint1()))) return false;
			if (!(g1.getPoint2().equals(g2.getPoint2()))) return false;
		} else if (fill != c.fill) return false;
		if (!(frame.equals(c.frame))) return false;
		if (strokeWidth != c.strokeWidth) return false;
		return true;
	}
	
	/**
	 * @see com.t4l.vb.VBCurve#setPoint(int, int, int)
	 */
	
	public void setPoint(int node, int x, int y) {}

	/**
	 * @see com.t4l.vb.VBCurve#getShape()
	 */
	
	public Shape getShape() {
		// The cached shape is reused until cleared elsewhere, e.g. by recalculate().
		if (cachedShape != null) return cachedShape;
			cachedBounds = null;
			// The ellipse is inset by half the stroke on each side, so its outline stays inside the
			// bounds.
			cachedShape = new Ellipse2D.Float(bounds.x + (strokeWidth / 2.0f), bounds.y + (strokeWidth / 2.0f), bounds.width - strokeWidth, bounds.height - strokeWidth);
			return cachedShape;
	}

}
