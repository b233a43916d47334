package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.Hashtable;

/**
 * A vector shape with a fill and an outline. The fill is painted in the shape's own coordinates
 * (gradients and textures move with it); the outline is stroked after the transform, so it keeps
 * its width however the shape is scaled.
 */
public class VisualShape extends VisualMember {
	private static final long serialVersionUID = 1L;

	/**
	 * The decoded shape is kept until the "shape" value object changes. The check is by identity,
	 * so a new but equal value is decoded again.
	 */
	private transient Object shapeKey;
	private transient Shape shape;

	/** An outlined shape, not filled. */
	public VisualShape(Shape s) {
		this(s, false);
	}

	/** closed: the outline is closed and filled (white); otherwise it is only stroked. */
	public VisualShape(Shape s, boolean closed) {
		if (closed) {
			// The shape is copied into a new path before closing, so the caller's shape is left
			// unchanged.
			Path2D.Double p = new Path2D.Double(s);
			p.closePath();
			s = p;
			setFill(Color.white);
		}
		setValue("shape", encodeShape(s), true);
		setStrokePaint(Color.black);
		setStroke(new BasicStroke(2));
	}

	VisualShape(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(tag, resources, pm);
	}

	public String getXMLObjectType() {
		return "shape";
	}

	/** The transform applied to the geometry when it is painted. */
	public AffineTransform getAppliedTransform() {
		return getTransform();
	}

	/** Only the line width of a BasicStroke is kept; lines have round caps and joins. */
	public void setStroke(Stroke s) {
		// s must be a BasicStroke.
		setValue("stroke", new Float(((BasicStroke) s).getLineWidth()), true);
	}

	public void setStrokePaint(Paint p) {
		setPaint("stroke paint", p);
	}

	protected Shape getLocalShape() {
		Object v = getValue("shape");
		if (v != shapeKey) {
			shape = decodeShape(v.toString());
			shapeKey = v;
		}
		return shape;
	}

	private Stroke getStroke(double min) {
		return new BasicStroke((float) Math.max(min, getDouble("stroke", 0)), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	protected boolean hits(Point2D p) {
		// The outline is hit within a stroke at least 6 units wide, so thin lines can still be
		// clicked. A shape with no fill is hit only near its outline.
		return (getFill() != null && super.hits(p)) || getStroke(6).createStrokedShape(getLocalShape()).contains(p);
	}

	protected void paintContent(Graphics2D g, AffineTransform t, boolean highQuality) {
		Paint p = getFill();
		if (p != null) {
			Graphics2D g2 = (Graphics2D) g.create();
			// The fill is painted in the shape's own coordinates, so gradients and textures move
			// and scale with it.
			g2.transform(t);
			g2.setPaint(p);
			g2.fill(getLocalShape());
			g2.dispose();
		}
		p = getPaint("stroke paint");
		if (p != null && getDouble("stroke", 0) > 0) {
			g.setPaint(p);
			g.setStroke(getStroke(0));
			// The outline is transformed first and stroked untransformed, so its width stays the
			// same at any scale. A width of 0 draws no outline.
			g.draw(t.createTransformedShape(getLocalShape()));
		}
	}
}
