package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Transform;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Vector;

/**
 * The resize and rotate handles around the selected members of a panel's canvas: eight resize
 * handles on the frame (the member's own rectangle, or the bounds of several members) and a
 * rotate handle above it. Dragging one previews the change and ends in one SetTransformAction.
 * In image mode (the panel's MARQUEE_MODE) the handles act directly on the floating
 * ImageSelections, whose pixels are committed later by the marquee tool.
 */
public class VisualTransformControls extends VisualComponentControls {
	/** Property of an ImageSelection (transient value) holding the transform being dragged, in its image's coordinates. */
	public static final String UNCOMMITTED_TRANSFORM = "uncommitted transform";

	/** Handle positions on the frame: NW, N, NE, E, SE, S, SW, W; 8 is the rotate handle. */
	private static final double[] X = { 0, .5, 1, 1, 1, .5, 0, 0 }, Y = { 0, 0, 0, .5, 1, 1, 1, .5 };
	/**
	 * Indexed by handle number like X and Y, with 8 as the rotate handle, so this order must match
	 * theirs.
	 */
	private static final int[] CURSORS = { Cursor.NW_RESIZE_CURSOR, Cursor.N_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
			Cursor.E_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.SW_RESIZE_CURSOR,
			Cursor.W_RESIZE_CURSOR, Cursor.HAND_CURSOR };

	final VisualCanvasPanel vcp;
	/** The frame: a rectangle, its transform into the canvas, and the members it holds. */
	Rectangle2D rect;
	AffineTransform toCanvas;
	Object[] members = new Object[0];
	/** The handle being dragged (-1 for none), where the drag started, and the change so far (canvas coordinates). */
	int dragHandle = -1;
	Point2D start;
	AffineTransform pending;
	Object eventKey;

	public VisualTransformControls(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	/** True in the panel's MARQUEE_MODE, where the handles act on the floating image selections. */
	public boolean isImageMode() {
		return vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE;
	}

	/** True while there is something with handles. */
	public boolean isActive() {
		// calc() also refreshes members and rect. During a drag it is not called, so the frame the
		// drag started from stays fixed.
		return dragHandle != -1 || calc();
	}

	/** Recomputes the frame from the selection; repaint also repaints the panel. */
	public void calculateHandleShapes(boolean repaint) {
		// While a handle is dragged, the frame is not rebuilt from the selection, so pending stays
		// relative to the frame it was computed on.
		if (dragHandle == -1)
			calc();
		if (repaint)
			vcp.repaint();
	}

	/** Sets the frame from the selection: the unlocked members on the shown canvas (floating selections in image mode). */
	private boolean calc() {
		VisualCanvas canvas = vcp.getCanvas();
		Vector v = new Vector();
		Object[] s = vcp.getSelectionModel().getSelection();
		for (int i = 0; canvas != null && i < s.length; i++) {
			// Non-members and locked members never get handles.
			if (!(s[i] instanceof VisualMember) || ((VisualMember) s[i]).isLocked())
				continue;
			VisualMember m = (VisualMember) s[i];
			// In image mode only floating selections that have a shape and sit in an image placed
			// directly on the canvas count. Otherwise only direct children of the canvas count.
			if (isImageMode() ? m instanceof ImageSelection && ((ImageSelection) m).hasShape() && m.getParent() != null
					&& m.getParent().getParent() == canvas : m.getParent() == canvas)
				v.add(m);
		}
		members = v.toArray();
		rect = null;
		toCanvas = new AffineTransform();
		// A single member keeps its own bounds and full transform, so the frame turns with it.
		// Several members share one axis-aligned frame in canvas coordinates, with toCanvas left
		// as the identity.
		if (members.length == 1) {
			VisualMember m = (VisualMember) members[0];
			rect = m.getBounds(false);
			toCanvas = VisualCanvasPanel.getParentTransform(m);
			toCanvas.concatenate(m.getTransform());
		} else
			for (int i = 0; i < members.length; i++) {
				VisualMember m = (VisualMember) members[i];
				Rectangle2D b = VisualCanvasPanel.getParentTransform(m).createTransformedShape(m.getBounds(true)).getBounds2D();
				rect = rect == null ? b : rect.createUnion(b);
			}
		// A frame of zero width or height gets no handles, so dragTransform never divides by a
		// zero edge.
		if (rect != null && (rect.getWidth() <= 0 || rect.getHeight() <= 0))
			rect = null;
		return rect != null;
	}

	/** The handles in screen coordinates, after the pending change. */
	private Point2D[] handles() {
		// The panel builds a new transform on each call, so concatenating onto it changes nothing
		// else.
		AffineTransform t = vcp.getRendererTransform();
		if (pending != null)
			t.concatenate(pending);
		t.concatenate(toCanvas);
		Point2D[] h = new Point2D[9];
		for (int i = 0; i < 8; i++)
			h[i] = t.transform(new Point2D.Double(rect.getX() + X[i] * rect.getWidth(), rect.getY() + Y[i] * rect.getHeight()), null);
		Point2D c = t.transform(new Point2D.Double(rect.getCenterX(), rect.getCenterY()), null);
		double dx = h[1].getX() - c.getX(), dy = h[1].getY() - c.getY(), d = Math.sqrt(dx * dx + dy * dy);
		// When the top handle falls on the centre, the rotate handle goes straight up instead.
		if (d == 0) {
			dy = -1;
			d = 1;
		}
		// The rotate handle sits 20 pixels beyond the top handle, away from the centre. For
		// example, centre (100, 100) and top (100, 60) give dx 0, dy -40, d 40 and h[8] = (100,
		// 40).
		h[8] = new Point2D.Double(h[1].getX() + 20 * dx / d, h[1].getY() + 20 * dy / d);
		return h;
	}

	/** The handle at p (canvas coordinates), or -1. */
	private int handleAt(Point2D p) {
		if (p == null || !calc())
			return -1;
		Point2D[] h = handles();
		Point2D s = vcp.transformToScreen(p);
		// The search runs from 8 down, so the rotate handle wins where handles overlap. A handle
		// is hit within 5 pixels.
		for (int i = 8; i >= 0; i--)
			if (s.distance(h[i]) <= 5)
				return i;
		return -1;
	}

	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp, AffineTransform screenTransform,
			AffineTransform abstractTransform, boolean insideScrollPane) {
		if (e instanceof KeyEvent) {
			// Escape is taken only during a drag. It drops the preview without committing.
			if (dragHandle == -1 || ((KeyEvent) e).getKeyCode() != KeyEvent.VK_ESCAPE)
				return false;
			resetWarpHandles();
			return true;
		}
		if (!(e instanceof MouseEvent))
			return false;
		MouseEvent m = (MouseEvent) e;
		int id = m.getID();
		if (dragHandle == -1) {
			// Only a press can start a drag. Moves over a handle are still taken, so the panel
			// shows this control's cursor.
			if (id != MouseEvent.MOUSE_PRESSED && id != MouseEvent.MOUSE_MOVED)
				return false;
			int i = handleAt(p);
			if (i != -1 && id == MouseEvent.MOUSE_PRESSED) {
				dragHandle = i;
				start = p;
				pending = null;
				// The key stamped at the press is passed to the SetTransformAction that ends this
				// drag.
				eventKey = new Long(m.getWhen());
			}
			return i != -1;
		}
		if (id == MouseEvent.MOUSE_DRAGGED) {
			pending = dragTransform(p, m.isShiftDown());
			setUncommitted(pending);
			vcp.repaint();
		} else if (id == MouseEvent.MOUSE_RELEASED)
			commit();
		return true;
	}

	/** The change a drag to p makes, in canvas coordinates; shift keeps proportions or snaps the angle to 15 degrees. */
	private AffineTransform dragTransform(Point2D p, boolean shift) {
		if (dragHandle == 8) {
			Point2D c = toCanvas.transform(new Point2D.Double(rect.getCenterX(), rect.getCenterY()), null);
			// The angle is swept around the frame centre from the press point to p. Shift rounds
			// it to a multiple of PI/12; for example 0.3 rad becomes 0.262 (15 degrees).
			double a = Math.atan2(p.getY() - c.getY(), p.getX() - c.getX()) - Math.atan2(start.getY() - c.getY(), start.getX() - c.getX());
			if (shift)
				a = Math.round(a / (Math.PI / 12)) * (Math.PI / 12);
			return AffineTransform.getRotateInstance(a, c.getX(), c.getY());
		}
		// Scaling happens in the frame's own coordinates, so on a single rotated member it follows
		// that member's edges.
		Point2D q = inverse(toCanvas).transform(p, null);
		double fx = X[dragHandle], fy = Y[dragHandle];
		// The anchor is the handle opposite the dragged one. For example, with rect x 0 and width
		// 100, the E handle (fx 1) has ax 0, and q.x 150 gives sx 1.5.
		double ax = rect.getX() + (1 - fx) * rect.getWidth(), ay = rect.getY() + (1 - fy) * rect.getHeight();
		// A mid-edge handle scales along one axis only.
		double sx = fx == .5 ? 1 : (q.getX() - ax) / (rect.getX() + fx * rect.getWidth() - ax);
		double sy = fy == .5 ? 1 : (q.getY() - ay) / (rect.getY() + fy * rect.getHeight() - ay);
		// Corner handles only: the factor with the larger magnitude, sign included, is used for
		// both axes.
		if (shift && fx != .5 && fy != .5)
			sx = sy = Math.abs(sx) > Math.abs(sy) ? sx : sy;
		AffineTransform t = new AffineTransform(toCanvas);
		t.translate(ax, ay);
		// Factors are kept at magnitude .01 or more, so the transform stays invertible. A small
		// negative factor becomes +.01, while a larger negative one mirrors.
		t.scale(Math.abs(sx) < .01 ? .01 : sx, Math.abs(sy) < .01 ? .01 : sy);
		t.translate(-ax, -ay);
		// Conjugating with toCanvas turns the frame-space scale into a change in canvas
		// coordinates.
		t.concatenate(inverse(toCanvas));
		return t;
	}

	/** Applies the dragged change: directly to floating selections, else as one undoable step. */
	private void commit() {
		// These are saved first because resetWarpHandles clears pending.
		AffineTransform t = pending;
		Object[] m = members;
		resetWarpHandles();
		// A press and release without a drag leaves pending null and changes nothing.
		if (t == null || t.isIdentity())
			return;
		// Floating selections are changed directly, outside the action manager.
		if (isImageMode())
			for (int i = 0; i < m.length; i++)
				((VisualMember) m[i]).transform(local((VisualMember) m[i], t));
		else
			try {
				// On LockedException nothing changes; the preview has already been cleared.
				DocumentEditor d = vcp.getDocumentEditor();
				d.getActionManager().perform(new SetTransformAction(d, m, t, false, eventKey));
			} catch (LockedException e) {
			}
	}

	/** t (canvas coordinates) in the coordinates of m's parent. */
	private static AffineTransform local(VisualMember m, AffineTransform t) {
		// Computes inverse(p) · t · p: the canvas change expressed in the parent's coordinates.
		AffineTransform p = VisualCanvasPanel.getParentTransform(m), r = inverse(p);
		r.concatenate(t);
		r.concatenate(p);
		return r;
	}

	/** Tells floating selections (their listeners) about the change being dragged; null when there is none. */
	private void setUncommitted(AffineTransform t) {
		// Only ImageSelections get the value. Null removes the preview from each one.
		for (int i = 0; i < members.length; i++)
			if (members[i] instanceof ImageSelection)
				((ImageSelection) members[i]).setTransientValue(UNCOMMITTED_TRANSFORM, t == null ? null : local((VisualMember) members[i], t));
	}

	/**
	 * A non-invertible transform yields the identity rather than an exception.
	 */
	static AffineTransform inverse(AffineTransform t) {
		try {
			return t.createInverse();
		} catch (NoninvertibleTransformException e) {
			return new AffineTransform();
		}
	}

	/** Drops a drag in progress and its pending change. */
	public void resetWarpHandles() {
		setUncommitted(null);
		pending = null;
		dragHandle = -1;
		vcp.repaint();
	}

	/** The change being dragged, in the floating selection's (image) coordinates; the identity when there is none. */
	public Transform getTransform() {
		// Only the first member's coordinates are used.
		final AffineTransform t = pending != null && members.length > 0 ? local((VisualMember) members[0], pending) : new AffineTransform();
		return new Transform() {
			public Shape transform(Shape s) {
				return t.createTransformedShape(s);
			}

			public Point2D transform(Point2D src, Point2D dst) {
				return t.transform(src, dst);
			}
		};
	}

	/** Moves the handled members by (dx, dy) canvas units: floating selections directly, others through a TranslateAction. */
	public void translate(double dx, double dy, Object eventKey) {
		// Recomputing the frame also decides which members move; without handles nothing moves.
		if (!calc())
			return;
		AffineTransform t = AffineTransform.getTranslateInstance(dx, dy);
		if (isImageMode())
			for (int i = 0; i < members.length; i++)
				((VisualMember) members[i]).transform(local((VisualMember) members[i], t));
		else
			try {
				DocumentEditor d = vcp.getDocumentEditor();
				d.getActionManager().perform(new TranslateAction(d, members, dx, dy, eventKey));
			} catch (LockedException e) {
			}
		vcp.repaint();
	}

	/** In image mode turns the floating selections a quarter clockwise and returns true; otherwise false. */
	public boolean rotateClockwise() {
		return rotate(Math.PI / 2);
	}

	public boolean rotateCounterClockwise() {
		return rotate(-Math.PI / 2);
	}

	private boolean rotate(double a) {
		// Outside image mode nothing turns, and the caller gets false.
		if (!isImageMode() || !calc())
			return false;
		Point2D c = toCanvas.transform(new Point2D.Double(rect.getCenterX(), rect.getCenterY()), null);
		AffineTransform t = AffineTransform.getRotateInstance(a, c.getX(), c.getY());
		for (int i = 0; i < members.length; i++)
			((VisualMember) members[i]).transform(local((VisualMember) members[i], t));
		vcp.repaint();
		return true;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public Cursor getCursor(MouseEvent e, Point2D p) {
		// During a drag the cursor stays that of the dragged handle, even when the pointer leaves
		// it.
		int i = dragHandle != -1 ? dragHandle : handleAt(p);
		return i == -1 ? null : Cursor.getPredefinedCursor(CURSORS[i]);
	}

	public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp) {
		// With a component given, it must also be one of the handled members.
		return handleAt(p) != -1 && (c == null || Arrays.asList(members).contains(c));
	}

	/** Paints dragged members with the pending change, and (overlay pass) the frame and handles. */
	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp, AffineTransform screenTransform,
			AffineTransform abstractTransform) {
		if (c != null) {
			if (pending == null || !Arrays.asList(members).contains(c))
				return false;
			// The change is drawn on a copy, so pending never leaks into the shared Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			// pending is in canvas coordinates, so it is applied outside the parent transform.
			g2.transform(pending);
			g2.transform(VisualCanvasPanel.getParentTransform(c));
			c.paint(g2, false, true);
			g2.dispose();
			return true;
		}
		// Overlay pass, which draws nothing when there is no frame.
		if (!isActive())
			return false;
		Point2D[] h = handles();
		// The handles are in content pixels, so they are drawn with the screen transform. The
		// abstract transform is restored afterwards.
		g.setTransform(screenTransform);
		g.setStroke(new BasicStroke(1));
		GeneralPath f = new GeneralPath();
		f.moveTo((float) h[0].getX(), (float) h[0].getY());
		// The outline joins only the corners, handles 0, 2, 4 and 6.
		for (int i = 2; i < 8; i += 2)
			f.lineTo((float) h[i].getX(), (float) h[i].getY());
		f.closePath();
		g.setColor(Color.gray);
		g.draw(f);
		g.draw(new Line2D.Double(h[1], h[8]));
		for (int i = 0; i < 9; i++) {
			Shape s = i == 8 ? (Shape) new Ellipse2D.Double(h[i].getX() - 4, h[i].getY() - 4, 8, 8)
					: new Rectangle2D.Double(h[i].getX() - 3.5, h[i].getY() - 3.5, 7, 7);
			g.setColor(Color.white);
			g.fill(s);
			g.setColor(Color.black);
			g.draw(s);
		}
		g.setTransform(abstractTransform);
		// The overlay never replaces anything.
		return false;
	}
}
