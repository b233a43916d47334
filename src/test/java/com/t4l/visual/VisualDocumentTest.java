/*
 * Builds a 200x200 page with a full-size shape and then a vertical bar, and checks that the canvas
 * panel's hit test returns the topmost member under a point, both before and after the bar is
 * rotated a quarter turn about the page centre. describe() renders a node and its children as
 * indented text, one line per node.
 */
package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

import org.junit.jupiter.api.Test;

/**
 * The canvas panel finds the top member under a point after a rotation; describe() gives the tree
 * that the document round-trip tests compare.
 */
public class VisualDocumentTest {

	/** Class, name, ID, size or bounds and transform of n and, indented, of its children. */
	public static String describe(VectorSelectableNode n, String indent) {
		StringBuffer sb = new StringBuffer(indent + n.getClass().getName() + " " + n.getName() + " " + n.getID());
		if (n instanceof VisualCanvas)
			sb.append(" ").append(((VisualCanvas) n).getWidth()).append("x").append(((VisualCanvas) n).getHeight());
		else if (n instanceof VisualComponent)
			sb.append(" ").append(((VisualComponent) n).getBounds());
		// This check is separate from the size branches above, so a node can print both its size
		// or bounds and its transform.
		if (n instanceof VisualMember)
			sb.append(" ").append(((VisualMember) n).getTransform());
		// Each level of recursion adds two spaces of indent.
		for (int i = 0; i < n.getRealChildCount(); i++)
			sb.append("\n").append(describe((VectorSelectableNode) n.getChildAt(i), indent + "  "));
		return sb.toString();
	}

	@Test
	void hitTestFindsTheTopMemberAfterARotation() {
		VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
		VisualCanvasPanel vcp = new VisualCanvasPanel(new DocumentEditor(null, "test"));
		VisualCanvas page = new VisualCanvas(Color.white, 200, 200);
		VisualShape below = new VisualShape(new Rectangle(0, 0, 200, 200), true);
		VisualShape bar = new VisualShape(new Rectangle(90, 0, 20, 200), true);
		page.add(below, false);
		// The bar is added after the full-size shape, and the assertions treat it as the member on
		// top where the two overlap.
		page.add(bar, false);
		vcp.setCanvas(page);
		Point2D left = new Point2D.Double(30, 100), top = new Point2D.Double(100, 30);

		assertSame(below, vcp.getComponentAtPoint(left, false));
		assertSame(bar, vcp.getComponentAtPoint(top, false));
		// A quarter turn about (100,100) maps the bar's x 90..110, y 0..200 to x 0..200, y
		// 90..110. So (30,100) now lies on the bar, and (100,30) only on the shape below.
		bar.transform(AffineTransform.getRotateInstance(Math.PI / 2, 100, 100));
		assertSame(bar, vcp.getComponentAtPoint(left, false));
		assertSame(below, vcp.getComponentAtPoint(top, false));
		assertSame(bar, page.getMemberAt(left));
		// (300,300) is outside the 200x200 page and both shapes, so nothing is hit.
		assertNull(vcp.getComponentAtPoint(new Point2D.Double(300, 300), false));
	}
}
