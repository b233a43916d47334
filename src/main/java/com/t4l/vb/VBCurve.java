/*
 * Represents an editable curve built from integer points, each paired with a Joint of two tangent
 * offsets, and turns it into a Shape for painting, hit testing, bounds and export. getShape passes
 * each point and its successor, wrapping to the first, to a HermiticArc and collects the arcs
 * through a CurvePathIterator into a GeneralPath. The shape and bounds are cached and cleared by
 * recalculate, which the geometry setters call. Custom serialization writes the curve's own fields
 * in a fixed order.
 */
package com.t4l.vb;

import com.obberex.Joint;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

public class VBCurve extends VBFrameComponent
implements Serializable, TreeNode {
	private static final long serialVersionUID = -957195739775490732L;
	public static final AffineTransform IDENTITY = new AffineTransform();

    public static final String FINISHED = "FINISHED";

    /**
     * These arrays may be longer than npoints; only the first npoints entries are part of the
     * curve, and addPoint grows them.
     */
    public int[] xpoints = new int[0];;
    public int[] ypoints = new int[0];;
    public int npoints = 0;
    /**
     * This array is not written by writeObject, so after deserialization it is null and getShape
     * recreates it.
     */
    private HermiticArc[] arcs = new HermiticArc[0];
    
    public Joint[] joint = new Joint[0];

    
    /**
     * These transient caches use null to mean stale; the next getShape or getBounds rebuilds them.
     */
    protected transient Shape cachedShape;
    public Paint fill = Color.white;
    protected boolean closed = false;

    protected float strokeWidth = 1.f;

    public VisualMember convertToVisualMember() {
        VisualShape shape = new VisualShape(getShape());
        shape.setStroke(new BasicStroke(getStrokeWidth()));
        shape.setFill(fill);
        shape.setStrokePaint(frame);
        shape.setTransform(getTransform(new AffineTransform()));
        shape.setName(toString());
        return shape;
    }

    public Color frame = Color.black;
    
    protected static Icon imageIcon;

    private void writeObject(ObjectOutputStream out) throws IOException {
        // readObject must read the fields in this same order; it reads the version float back and
        // ignores it.
        out.writeFloat(VBAnimation.versionNumber); // the version this object
        out.writeObject(frame);
        out.writeFloat(strokeWidth);
        out.writeObject(xpoints);
        out.writeObject(ypoints);
        out.writeInt(npoints);
        out.writeObject(joint);
        out.writeObject(fill);
        out.writeBoolean(closed);
        // FINISHED is written here because the base class keeps only NAME, DURATION and TIMESCALE.
        out.writeObject(getValue(FINISHED));
    }
    
    private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
        in.readFloat(); // the version this object
        frame = (Color) in.readObject();
        strokeWidth = in.readFloat();
        xpoints = (int[]) in.readObject();
        ypoints = (int[]) in.readObject();
        npoints = in.readInt();
        joint = (Joint[]) in.readObject();
        fill = (Paint) in.readObject();
        closed = in.readBoolean();
        setValue(FINISHED, in.readObject());
    }
    
    public boolean isClosed() {
        return closed;
    }
    
    public void setClosed(boolean value) {
        // Only a real change clears the caches, and closed affects the shape through the
        // completion fraction and the iterator.
        if (closed != value) {
            recalculate();
            closed = value;
        }
    }
    
    public VBCurve(VBCurve c) {
        assign(c);
    }

    /**
     * Copies another curve's points, joints, paints, stroke, ids, FINISHED, PARENT and NAME into
     * this one. An argument that is not a VBCurve throws a RuntimeException naming its class.
     */
    public void assign(final VBFrameComponent who) {
        if (!(who instanceof VBCurve))
            throw new RuntimeException(
				new StringBuffer()
				.append("Illegal attempt to assign a ")
				.append(who.getClass().getName())
				.append(" to a ")
				.append("VBCurve.").toString());
        super.assign(who);
        // The task is run with isImperative true, so a caller off the Swing thread waits for the
        // copy unless invokeAndWait throws.
        Runnable run = new Runnable() {
            public void run() {
                setValue(FINISHED, who.getValue(FINISHED));
                VBCurve old = (VBCurve) who;
                // The copy keeps the source's ids instead of fresh ones.
                uniqueID = who.getUniqueID();
				linkID = who.getLinkID();
                // The new arrays are sized from the source's capacity (xpoints.length), not
                // npoints. Only the live points are copied, and each Joint goes through new
                // Joint(...), so the arrays themselves are never shared with the source.
                xpoints = new int[ old.xpoints.length ];
                ypoints = new int[ old.xpoints.length ];
                joint = new Joint[ old.xpoints.length ];
                npoints = old.npoints;
                for (int i = 0; i < old.npoints; i++) {
                    xpoints[i] = old.xpoints[i];
                    ypoints[i] = old.ypoints[i];
                    joint[i] = new Joint( old.joint[i] );
                }
                closed = old.closed;
                fill = old.fill;
                frame = old.frame;
                strokeWidth = old.strokeWidth;
                setValue(PARENT, old.getValue(PARENT));
                recalculate();
                if (old.getValue(NAME) != null)
                    setValue(NAME, old.getValue(NAME));
            }
        };
        runInEventDispatchThread(run, true);
    }

    /**
     * On the event thread the task runs at once. Elsewhere an imperative task blocks in
     * invokeAndWait and is queued with invokeLater if that throws, while other tasks are just
     * queued.
     */
    public static void runInEventDispatchThread(Runnable run,
		boolean isImperative) {
        if (SwingUtilities.isEventDispatchThread())
            run.run();
        else if (isImperative)
            try {
                SwingUtilities.invokeAndWait(run);
            } catch (Exception e) {
                SwingUtilities.invokeLater(run);
            }
        else
            SwingUtilities.invokeLater(run);
    }

    public Icon getIcon() {
        // The icon is loaded once and kept in a static field shared by all curves.
        if (imageIcon == null)
            imageIcon = new ImageIcon(getClass().getResource(
				"images/fl_shapeobject.png"));
        return imageIcon;
    }


    public Object clone() {
        return new VBCurve(this);
    }

    // I must override this method because I must offset all of the coordinates
    public void translate(int dx, int dy) {
        // Points are shifted directly. A GradientPaint fill is rebuilt with both end points moved
        // by the same offset, after truncating them to int, so the gradient moves with the shape.
        super.translate(dx, dy);
        for (int i = 0; i < npoints; i++) {
            xpoints[i] += dx;
            ypoints[i] += dy;
        }
        if (fill instanceof GradientPaint) { // custom gradients
            GradientPaint gradient = (GradientPaint) fill;
            Point p1 =
                new Point((int) gradient.getPoint1().getX(), (int) gradient.getPoint1().getY());
            Point p2 =
                new Point((int) gradient.getPoint2().getX(), (int) gradient.getPoint2().getY());
            p1.translate(dx, dy); p2.translate(dx, dy);
            fill = new GradientPaint(p1, gradient.getColor1(), p2, gradient.getColor2(), gradient.isCyclic());
        }
        recalculate();
    }
    
    // Offset coordinates - must be overriden
    public void setBounds(Rectangle newBounds) {
        // The old bounds include the stroke padding and must be read before any point moves, since
        // the cache is computed from the current points.
        Rectangle oldBounds = getBounds();
        for (int i = 0; i < npoints; i++) {
            // Each point is mapped proportionally and rounded. With old x 10 and width 100 and new
            // x 0 and width 200, x = 60 becomes (60 - 10) * 200 / 100 + 0 = 100.
            xpoints[i] = (int)(.5d + ((float) xpoints[i] - oldBounds.x) * newBounds.width / oldBounds.width + newBounds.x);
            ypoints[i] = (int)(.5d + ((float) ypoints[i] - oldBounds.y) * newBounds.height / oldBounds.height + newBounds.y);
            // Tangent offsets are scaled by the same factors but not shifted, because they are
            // relative to their point.
            float dx1 = joint[i].dx1 * newBounds.width / oldBounds.width;
            float dy1 = joint[i].dy1 * newBounds.height / oldBounds.height;
            float dx2 = joint[i].dx2 * newBounds.width / oldBounds.width;
            float dy2 = joint[i].dy2 * newBounds.height / oldBounds.height;
            joint[i] = new Joint(dx1, dy1, dx2, dy2);
        }
        if (fill instanceof GradientPaint) {
            Point p1 = new Point((int)(.5d + ((GradientPaint)fill).getPoint1().getX()),
			(int)(.5d + ((GradientPaint)fill).getPoint1().getY()));
            Point p2 = new Point((int)(.5d + ((GradientPaint)fill).getPoint2().getX()),
			(int)(.5d + ((GradientPaint)fill).getPoint2().getY()));
            p1.x = (int)(.5d + ((float) p1.x - oldBounds.x) * newBounds.width / oldBounds.width + newBounds.x);
            p1.y = (int)(.5d + ((float) p1.y - oldBounds.y) * newBounds.height / oldBounds.height + newBounds.y);
            p2.x = (int)(.5d + ((float) p2.x - oldBounds.x) * newBounds.width / oldBounds.width + newBounds.x);
            p2.y = (int)(.5d + ((float) p2.y - oldBounds.y) * newBounds.height / oldBounds.height + newBounds.y);
            GradientPaint g = (GradientPaint) fill;
            fill = new GradientPaint(p1, g.getColor1(), p2, g.getColor2(), g.isCyclic());
        }
        // The stroke is multiplied by the smaller scale factor. Doubling both width and height
        // makes it twice as thick, and widening alone leaves it.
        if (oldBounds.width > 0 && oldBounds.height > 0)
            strokeWidth = strokeWidth * Math.min((float) newBounds.width / oldBounds.width,
			(float) newBounds.height / oldBounds.height);
        recalculate();
    }
    
    public void addPoint(int x, int y) {
        // When the arrays are full, both coordinate arrays grow to twice the new count; adding a
        // fourth point at capacity 3 gives capacity 8.
        if (xpoints.length == npoints) {
            int[] temp = new int[ (npoints + 1) * 2 ];
            System.arraycopy(xpoints, 0, temp, 0, xpoints.length);
            xpoints = temp;
            temp = new int[ (npoints + 1) * 2 ];
            System.arraycopy(ypoints, 0, temp, 0, ypoints.length);
            ypoints = temp;
        }
        xpoints[npoints] = x;
        ypoints[npoints] = y;
        npoints++;
        recalculate();
        // joint is grown to the new coordinate capacity, and the added point gets a default Joint.
        if (joint.length < xpoints.length) {
            Joint[] temp2 = new Joint[xpoints.length];
            System.arraycopy(joint, 0, temp2, 0, joint.length);
            joint = temp2;
        }
        joint[ npoints -1 ] = new Joint();
    }
    
	public int getHeight() {
		return getBounds().height;
	}
	
	public int getWidth() {
		return getBounds().width;
	}

    public VBCurve() {
        // npoints is 0 here, so the array is empty and the loop does nothing; a new curve starts
        // with FINISHED set to true.
        joint = new Joint[npoints];
        for (int i = 0; i < npoints; i++)
            joint[i] = new Joint();
        setValue(FINISHED, new Boolean(true));
    }
    
    /**
     * Compares live points, joints, fill, frame, stroke width and closed, but ignores names, ids
     * and FINISHED. Gradients are compared by colors and end points only.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof VBCurve))
            return false;
        VBCurve that = (VBCurve) obj;
        
        if (npoints != that.npoints)
            return false;
        for (int i = 0; i < npoints; i++) {
            if (xpoints[i] != that.xpoints[i])
                return false;
            if (ypoints[i] != that.ypoints[i])
                return false;
            if (!joint[i].equals(that.joint[i]))
                return false;
        }
        
        if (fill instanceof Color && that.fill instanceof Color) {
            if (!fill.equals(that.fill))
                return false;
        } else {
            if (fill instanceof GradientPaint && that.fill instanceof GradientPaint) {
                GradientPaint g1 = (GradientPaint) fill;
                GradientPaint g2 = (GradientPaint) that.fill;
                if (!g1.getColor1().equals(g2.getColor1()))
                    return false;
                if (!g1.getColor2().equals(g2.getColor2()))
                    return false;
                if (!g1.getPoint1().equals(g2.getPoint1()))
                    return false;
                if (!g1.getPoint2().equals(g2.getPoint2()))
                    return false;
            } else {
                // Other paint types, or a mix of kinds, match only when both fields hold the same
                // object.
                if (fill != that.fill)
                    return false;
            }
        }
        
        
        if (!frame.equals(that.frame))
            return false;
        if (strokeWidth != that.strokeWidth)
            return false;
        if (closed != that.closed)
            return false;
        
        return true;
    }

    /**
     * Tests against getShape with no transform applied. A point hits if it lies inside the
     * outline, or if a square of side strokeWidth centred on it intersects the outline.
     */
    public boolean contains(Point p) {
        Shape outline = getShape();
        if (outline.contains(p.getX(), p.getY()))
            return true;
        if (outline.intersects(p.getX() - strokeWidth / 2.f, p.getY() - strokeWidth / 2.f, strokeWidth, strokeWidth))
            return true;
        return false;
    }
    
    public float getStrokeWidth() {
        return strokeWidth;
    }
    
    public void setStrokeWidth(float width) {
        recalculate();
        strokeWidth = width;
    }

    protected transient Rectangle cachedBounds = null;
    public Rectangle getBounds() {
        if (cachedBounds != null)
            return cachedBounds;
        Shape outline = getShape();
        // Flattening with flatness 0.1 makes the bounds follow the curve itself rather than its
        // control points.
        PathIterator pi = new FlatteningPathIterator(
            outline.getPathIterator(IDENTITY), .1f);
        GeneralPath temp = new GeneralPath();
        temp.append(pi, true);
        Rectangle returnValue = new Rectangle(temp.getBounds());
            // This pads the box for the stroke; with strokeWidth 3 it moves out by 1 on the
            // leading sides and grows by 3, because both values are truncated to int.
            returnValue.x -= (int) (strokeWidth / 2.f);
            returnValue.width += (int) strokeWidth;
            returnValue.y -= (int) (strokeWidth / 2.f);
            returnValue.height += (int) strokeWidth;
        cachedBounds = returnValue;
        return returnValue;
    }

    public Shape getOutline() {
        return getShape();
    }
    

    /**
     * When b is true, the graphics transform is replaced by a shift that puts the bounds' corner
     * at the origin. The component transform is applied on top of it. The fill is always painted,
     * and the outline only for widths of at least 0.1. The caller's transform and stroke are
     * restored at the end.
     */
    public void paint(Graphics g, boolean b) {
        Graphics2D g2 = (Graphics2D) g;
        AffineTransform transform = g2.getTransform();
        if (b) {
            Rectangle r = getBounds();
            g2.setTransform(AffineTransform.getTranslateInstance(-r.x, -r.y));
        }
        g2.setTransform(getTransform(g2.getTransform()));
        Stroke stroke = g2.getStroke();
        Shape outline = getShape();
        g2.setPaint(fill);
        g2.fill(outline);
        g2.setColor(frame);
        if (strokeWidth >= .1) {
            g2.setStroke(
				new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
            g2.draw(outline);
        }
        g2.setTransform(transform);
        g2.setStroke(stroke);
    }
    
    public void setPoint(int node, int x, int y) {
        recalculate();
        xpoints[node] = x;
        ypoints[node] = y;
    }
    
    public void recalculate() {
        cachedShape = null;
        cachedBounds = null;
    }

    public Shape getShape() {
        if (cachedShape != null)
            return cachedShape;
        cachedBounds = null;
        float eCompletion = 1.f;
        int i = 0;
        if (arcs == null)
            arcs = new HermiticArc[0];
        if (arcs.length < npoints) {
            HermiticArc[] array = new HermiticArc[npoints];
            System.arraycopy(arcs, 0, array, 0, arcs.length);
            for (i = arcs.length; i < array.length; i++)
                array[i] = new HermiticArc();
            arcs = array;
        }
        for (i = 0; i < npoints; i++) {
            // Each arc joins point i to the next, and the last wraps to point 0; for 4 points the
            // arcs are 0-1, 1-2, 2-3 and 3-0.
            int i2 = (i + 1) % npoints;
            arcs[i].setParameters(xpoints[i], ypoints[i], joint[i], xpoints[i2], ypoints[i2], joint[i2]);
        }
        // For an open curve the completion is (n - 1) / n, for example 0.75 with 4 points, and the
        // iterator receives it along with closed.
        if (!closed)
            eCompletion = (float)
                (npoints - 1) / npoints; // an open curve leaves out the closing segment
        PathIterator iterator = new CurvePathIterator(arcs, npoints, eCompletion, closed);
        GeneralPath temp = new GeneralPath();
        temp.append(iterator, true);
        cachedShape = temp;
        return cachedShape;
    }

    public void setJoint(int node, Joint j) {
        // This updates the existing Joint in place through blendJoints, passing j as both inputs
        // with weight 1, while the other overload replaces the element with a new Joint.
        joint[node].blendJoints(j, j, 1);
        recalculate();
    }
    
    public void setJoint(int node, float dx1, float dy1, float dx2, float dy2) {
        joint[node] = new Joint(dx1, dy1, dx2, dy2);
        recalculate();
    }
}
