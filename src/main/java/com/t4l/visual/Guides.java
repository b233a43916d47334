package com.t4l.visual;

import java.awt.geom.Rectangle2D;

/**
 * The guide lines of a page (VisualCanvas.getGuides()): vertical guides at x positions and
 * horizontal guides at y positions, saved with the page.
 */
public class Guides {
	private final VisualComponent page;

	Guides(VisualComponent page) {
		this.page = page;
	}

	/** Locked guides are not moved or cleared by the user. */
	public boolean areLocked() {
		return page.is("guides locked", false);
	}

	public void setLocked(boolean b) {
		// Unlocked is stored as no value, which areLocked reads as false.
		page.setValue("guides locked", b ? Boolean.TRUE : null, true);
	}

	/** The positions of the vertical (x) or horizontal (y) guides. */
	public double[] getPositions(boolean vertical) {
		double[] a = page.getNumbers(vertical ? "vertical guides" : "horizontal guides");
		// An empty array, never null, when none are saved.
		return a == null ? new double[0] : a;
	}

	public void add(boolean vertical, double position) {
		// A new, longer array; positions are appended unsorted and duplicates are kept.
		double[] a = getPositions(vertical), b = new double[a.length + 1];
		System.arraycopy(a, 0, b, 0, a.length);
		b[a.length] = position;
		page.setNumbers(vertical ? "vertical guides" : "horizontal guides", b, true);
	}

	/** Removes all guides. */
	public void clear() {
		page.setValue("vertical guides", null, true);
		page.setValue("horizontal guides", null, true);
	}

	/** Snaps dx so that the left edge, centre or right edge of r moved by dx lands on a vertical guide within tolerance. */
	public double getDX(Rectangle2D r, float dx, float tolerance) {
		return snap(getPositions(true), r.getMinX(), r.getWidth(), dx, tolerance);
	}

	public double getDY(Rectangle2D r, float dy, float tolerance) {
		return snap(getPositions(false), r.getMinY(), r.getHeight(), dy, tolerance);
	}

	private static double snap(double[] guides, double min, double size, double d, double tolerance) {
		double best = d;
		for (int i = 0; i < guides.length; i++)
			for (int k = 0; k < 3; k++) {
				// k = 0, 1, 2 tests the left edge, centre and right edge; e.g. min 10, size 20, d
				// 5, guide 34: the right edge at 35 misses by -1, giving 4.
				double miss = guides[i] - (min + size * k / 2 + d);
				if (Math.abs(miss) <= tolerance) {
					// Narrowing tolerance to each hit keeps the closest match; on a tie the later
					// one wins.
					tolerance = Math.abs(miss);
					best = d + miss;
				}
			}
		return best;
	}
}
