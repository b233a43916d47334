package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.event.MouseInputAdapter;

/**
 * A zoomable, pannable view of some content. With MOVE_MODE dragging moves the view; with
 * ZOOM_IN_MODE a click zooms in at that point (out with Shift or Alt). Subclasses give the
 * content size and paint it.
 */
public abstract class ScrollablePreview extends JComponent {
	public static final int MOVE_MODE = 0, ZOOM_IN_MODE = 1;
	/** The magnification that fits the whole content in the view. */
	static final String ZOOM_TO_FIT = "ZOOM TO FIT";

	private int mode;
	private boolean fit = true, scrollbarVisible = true;
	private double magnification = 1;
	/** The content point at the middle of the view; null for the middle of the content. */
	private Point2D center;
	private Insets contentInsets = new Insets(0, 0, 0, 0);
	private final JScrollBar hbar = new JScrollBar(JScrollBar.HORIZONTAL), vbar = new JScrollBar(JScrollBar.VERTICAL);
	/**
	 * Above 0 while paintComponent sets the scroll bars. Those changes must not count as user
	 * scrolls, which would leave fit mode and move the partner.
	 */
	private int adjusting;
	/** A view that follows this one's pans and zooms (see DualScrollablePreview). */
	ScrollablePreview partner;

	protected ScrollablePreview() {
		setLayout(new BorderLayout());
		add(hbar, BorderLayout.SOUTH);
		add(vbar, BorderLayout.EAST);
		AdjustmentListener al = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				if (adjusting > 0)
					return;
				double s = getMagnification();
				Rectangle r = getViewRect();
				// A bar's value is the left/top edge of the view in screen pixels. At s=2, value
				// 100 and view width 200, the centre is x = (100 + 100) / 2 = 100.
				userChanged(s, new Point2D.Double((hbar.getValue() + r.width / 2.0) / s, (vbar.getValue() + r.height / 2.0) / s));
			}
		};
		hbar.addAdjustmentListener(al);
		vbar.addAdjustmentListener(al);
		MouseInputAdapter m = new MouseInputAdapter() {
			// Null until the first press, so a drag without a press is ignored.
			Point last;

			public void mousePressed(MouseEvent e) {
				last = e.getPoint();
			}

			public void mouseDragged(MouseEvent e) {
				if (mode != MOVE_MODE || last == null)
					return;
				double s = getMagnification();
				Point2D c = getCenter();
				// The centre moves against the drag so the content follows the cursor. A 10 px
				// drag at s=2 moves the centre 5 content units.
				userChanged(s, new Point2D.Double(c.getX() - (e.getX() - last.x) / s, c.getY() - (e.getY() - last.y) / s));
				last = e.getPoint();
			}

			public void mouseClicked(MouseEvent e) {
				if (mode != ZOOM_IN_MODE)
					return;
				try {
					// The clicked point, in content units, becomes the new centre.
					Point2D p = calculateTransform().inverseTransform(e.getPoint(), null);
					// Shift or Alt halves the magnification; a plain click doubles it.
					userChanged(getMagnification() * (e.isShiftDown() || e.isAltDown() ? 0.5 : 2), p);
				} catch (NoninvertibleTransformException x) {
				}
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
		setMode(MOVE_MODE);
	}

	protected abstract int getContentWidth();

	protected abstract int getContentHeight();

	/** Paints the content at (0,0) in its own units. */
	protected abstract void paintContent(Graphics2D g);

	public void setMode(int mode) {
		this.mode = mode;
		setCursor(Cursor.getPredefinedCursor(mode == MOVE_MODE ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	public void setScrollbarVisible(boolean b) {
		scrollbarVisible = b;
		hbar.setVisible(b);
		vbar.setVisible(b);
		revalidate();
		repaint();
	}

	/** Space kept free around the content. */
	public void setContentInsets(Insets i) {
		// Copied so later changes to the caller's Insets do not affect the view.
		contentInsets = (Insets) i.clone();
		repaint();
	}

	/** Takes ZOOM_TO_FIT ("ZOOM TO FIT") or a number. */
	public void setMagnification(String s) {
		if (ZOOM_TO_FIT.equalsIgnoreCase(s)) {
			fit = true;
			repaint();
		} else {
			// Text that is not a number throws NumberFormatException; null throws as well.
			setMagnification(Double.parseDouble(s));
		}
	}

	public void setMagnification(double m) {
		fit = false;
		magnification = m;
		repaint();
	}

	/** The current scale from content to screen (the fitting scale when zoomed to fit). */
	public double getMagnification() {
		if (!fit)
			return magnification;
		Rectangle r = getViewRect();
		int w = getContentWidth(), h = getContentHeight();
		// Empty content gives 1, avoiding a division by zero. A 400x300 view of 800x300 content
		// gives min(0.5, 1) = 0.5.
		return w <= 0 || h <= 0 ? 1 : Math.min((double) r.width / w, (double) r.height / h);
	}

	/** The content point at the middle of the view, kept so the content covers as much of the view as it can. */
	public Point2D getCenter() {
		double s = getMagnification(), w = getContentWidth(), h = getContentHeight();
		Rectangle r = getViewRect();
		// In fit mode the content is always centred, and the stored centre is ignored.
		if (fit || center == null)
			return new Point2D.Double(w / 2, h / 2);
		// Keeps the view inside the content. If the content is narrower than the view, it is
		// centred: w=100 in a 200 px view at s=1 gives lo=100, hi=0, so 50.
		return new Point2D.Double(clamp(center.getX(), r.width / 2.0 / s, w - r.width / 2.0 / s),
				clamp(center.getY(), r.height / 2.0 / s, h - r.height / 2.0 / s));
	}

	public void setCenter(Point2D p) {
		// Copied so later changes to p do not move the view.
		center = p == null ? null : new Point2D.Double(p.getX(), p.getY());
		repaint();
	}

	private static double clamp(double v, double lo, double hi) {
		// An empty range (lo > hi) yields its midpoint.
		return lo > hi ? (lo + hi) / 2 : Math.max(lo, Math.min(hi, v));
	}

	/** A pan or zoom by the user; the partner view follows. */
	private void userChanged(double s, Point2D c) {
		fit = false;
		magnification = s;
		center = c;
		repaint();
		// The partner's fields are set directly rather than through its userChanged. This keeps
		// two views that are each other's partner from looping.
		if (partner != null) {
			partner.fit = false;
			partner.magnification = s;
			partner.center = c;
			partner.repaint();
		}
	}

	/** The area the content is shown in: inside the border, scroll bars and content insets. */
	private Rectangle getViewRect() {
		Insets b = getInsets(), i = contentInsets;
		int x = b.left + i.left, y = b.top + i.top;
		int w = getWidth() - x - b.right - i.right, h = getHeight() - y - b.bottom - i.bottom;
		if (scrollbarVisible) {
			w -= vbar.getPreferredSize().width;
			h -= hbar.getPreferredSize().height;
		}
		// Negative sizes become 0, so paintComponent then draws nothing.
		return new Rectangle(x, y, Math.max(0, w), Math.max(0, h));
	}

	/** Maps content coordinates to this component's, from the magnification, centre and insets. */
	protected AffineTransform calculateTransform() {
		Rectangle r = getViewRect();
		double s = getMagnification();
		Point2D c = getCenter();
		// Points are mapped in reverse order: the centre to the origin, then scaled, then moved to
		// the middle of the view.
		AffineTransform t = AffineTransform.getTranslateInstance(r.x + r.width / 2.0, r.y + r.height / 2.0);
		t.scale(s, s);
		t.translate(-c.getX(), -c.getY());
		return t;
	}

	protected void paintComponent(Graphics g0) {
		Rectangle r = getViewRect();
		double s = getMagnification();
		// With no room or a non-positive scale nothing is painted, and the scroll bars are left
		// unchanged.
		if (s <= 0 || r.isEmpty())
			return;
		if (scrollbarVisible) {
			Point2D c = getCenter();
			adjusting++;
			// The maximum is at least the visible amount, so the bar stays valid when the content
			// is smaller than the view.
			hbar.setValues((int) (c.getX() * s - r.width / 2.0), r.width, 0, Math.max(r.width, (int) Math.ceil(getContentWidth() * s)));
			vbar.setValues((int) (c.getY() * s - r.height / 2.0), r.height, 0, Math.max(r.height, (int) Math.ceil(getContentHeight() * s)));
			adjusting--;
		}
		Graphics2D g = (Graphics2D) g0.create();
		// The clip keeps content off the scroll bars, border and insets.
		g.clipRect(r.x, r.y, r.width, r.height);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.transform(calculateTransform());
		paintContent(g);
		g.dispose();
	}
}
