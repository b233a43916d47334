/*
 * Walks an array of arcs as a Java2D path: a move to the start point of the first arc, then one
 * line or cubic segment per arc, picked by whether the arc has higher-order terms, then a close
 * segment if the path is closed. The field current starts at -1 for the move, and next() advances
 * it between reads.
 */
package com.t4l.vb;

import java.awt.geom.PathIterator;
import java.io.Serializable;

class CurvePathIterator implements PathIterator, Serializable {
	HermiticArc[] arcs;
	int npoints;
	int current = -1;
	boolean closed;
	public CurvePathIterator(HermiticArc[] arcs, int npoints, float flatness, boolean closed) {
		this.closed = closed;
		this.arcs = arcs;
		this.npoints = npoints;
		if (this.npoints < 2)
			return;
	}
	public int currentSegment(double[] coords) {
		if (current == npoints && closed)
			return PathIterator.SEG_CLOSE;
		if (current == -1) {
			coords[0] = arcs[0].x_coeff[3];
			coords[1] = arcs[0].y_coeff[3];
			return PathIterator.SEG_MOVETO;
		} else if (arcs[current].isCubic()) { //Bezier-Kurve
			coords = arcs[current].toBezierCubic(coords);
			return PathIterator.SEG_CUBICTO;
		} else { //Geraden-Segment
			coords = arcs[current].toLine(coords);
			return PathIterator.SEG_LINETO;
		}
	}
	public int currentSegment(float[] coords) {
		if (current == npoints && closed)
			return PathIterator.SEG_CLOSE;
		if (current == -1) {
			coords[0] = arcs[0].x_coeff[3];
			coords[1] = arcs[0].y_coeff[3];
			return PathIterator.SEG_MOVETO;
		} else if (arcs[current].isCubic()) { //Bezier-Kurve
			coords = arcs[current].toBezierCubic(coords);
			return PathIterator.SEG_CUBICTO;
		} else { //Geraden-Segment
			coords = arcs[current].toLine(coords);
			return PathIterator.SEG_LINETO;
		}
	}
	public int getWindingRule() {
		return PathIterator.WIND_EVEN_ODD;
	}
	/**
	 * With npoints 4, an open path is done at index 3, after arcs 0 to 2. A closed one emits arcs
	 * 0 to 3 and a close at index 4, and is done at 5.
	 */
	public boolean isDone() {
		if (current == -1 && npoints == 0)
			return true;
		if (current == npoints + 1 && closed)
			return true;
		if (current == npoints - 1 && !closed)
			return true;
		return false;
	}
	public void next() {
		current++;
	}

}
