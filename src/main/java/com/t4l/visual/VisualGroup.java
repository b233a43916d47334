package com.t4l.visual;

import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

/**
 * Members grouped into one, painted and moved together; the group paints its own children.
 */
public class VisualGroup extends VisualMember {
	private static final long serialVersionUID = 1L;

	/** When true, groups show no children in trees (getChildCount); getRealChildCount stays true. */
	public static boolean HIDE_CHILDREN_OF_GROUPS = false;

	public VisualGroup() {
	}

	VisualGroup(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super(tag, resources, pm);
	}

	public String getXMLObjectType() {
		return "group";
	}

	public int getChildCount() {
		// Only tree views see no children. Code here walks getRealChildCount instead.
		return HIDE_CHILDREN_OF_GROUPS ? 0 : super.getChildCount();
	}

	/**
	 * Children can be added even while they are hidden from trees.
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	/** The union of the children's bounds. */
	protected Shape getLocalShape() {
		Rectangle2D r = null;
		for (int i = 0; i < getRealChildCount(); i++) {
			Rectangle2D b = ((VisualMember) getChildAt(i)).getBounds(true);
			r = r == null ? b : r.createUnion(b);
		}
		// An empty group gives an empty rectangle at the origin.
		return r == null ? new Rectangle2D.Double() : r;
	}

	protected boolean hits(Point2D p) {
		// A point hits only where a child hits, not in the gaps inside the union of bounds.
		for (int i = 0; i < getRealChildCount(); i++)
			if (((VisualMember) getChildAt(i)).contains(p, true))
				return true;
		return false;
	}

	/**
	 * The group has nothing of its own to draw. Its children are painted as children.
	 */
	protected void paintContent(Graphics2D g, AffineTransform t, boolean highQuality) {
	}
}
