package com.obberex;

import java.io.Serializable;

/** The handles of a curve point: the incoming (dx1, dy1) and outgoing (dx2, dy2) tangents. */
public class Joint implements Serializable {
	private static final long serialVersionUID = 1L;

	public float dx1, dy1, dx2, dy2;

	public Joint() {
	}

	public Joint(float dx1, float dy1, float dx2, float dy2) {
		this.dx1 = dx1;
		this.dy1 = dy1;
		this.dx2 = dx2;
		this.dy2 = dy2;
	}

	public Joint(Joint j) {
		this(j.dx1, j.dy1, j.dx2, j.dy2);
	}

	/** Sets this joint to a * (1 - t) + b * t. */
	public void blendJoints(Joint a, Joint b, float t) {
		// t = 0 gives a and t = 1 gives b; dx1 of 2 and 6 at t = 0.25 gives 3. t is not clamped,
		// so values outside 0..1 extrapolate.
		dx1 = a.dx1 + (b.dx1 - a.dx1) * t;
		dy1 = a.dy1 + (b.dy1 - a.dy1) * t;
		dx2 = a.dx2 + (b.dx2 - a.dx2) * t;
		dy2 = a.dy2 + (b.dy2 - a.dy2) * t;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Joint))
			return false;
		Joint j = (Joint) obj;
		// Exact float comparison: a NaN field never matches, and 0.0 matches -0.0.
		return dx1 == j.dx1 && dy1 == j.dy1 && dx2 == j.dx2 && dy2 == j.dy2;
	}
}
