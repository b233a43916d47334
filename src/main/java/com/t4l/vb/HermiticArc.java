/*
 * Stores one curve segment as cubic polynomial coefficients per axis, with index 3 the constant
 * term and index 0 the cubic term, for t from 0 to 1. Coefficients come from end points with joint
 * tangents in Hermite form, from copying or blending arcs, or from cutting an arc short. The path
 * iterator reads them back as a line end point or as Bezier control points. Straight arcs keep
 * indices 0 and 1 at zero, which is what isCubic tests.
 */
package com.t4l.vb;

import com.obberex.Joint;

import java.io.Serializable;

class HermiticArc implements Serializable {
	float[] x_coeff = new float[4];
	float[] y_coeff = new float[4];
	public HermiticArc() {
		super();
	}
	public HermiticArc(HermiticArc arc) {
		for (int i = 0; i < 4; i++)
			x_coeff[i] = arc.x_coeff[i];
		for (int i = 0; i < 4; i++)
			y_coeff[i] = arc.y_coeff[i];
	}
	public HermiticArc(int start_x, int start_y, Joint start_joint, int end_x, int end_y, Joint end_joint) {
		super();
		setParameters(start_x, start_y, start_joint, end_x, end_y, end_joint);
	}
	/**
	 * Blends coefficient by coefficient: param1 0 copies arc1, 1 copies arc2, and 0.25 gives 0.75
	 * of arc1 plus 0.25 of arc2.
	 */
	public void setParameters(HermiticArc arc1, HermiticArc arc2, float param1) {
		for (int i = 0; i < 4; i++)
			x_coeff[i] = arc1.x_coeff[i] * (1-param1) + arc2.x_coeff[i] * param1;
		for (int i = 0; i < 4; i++)
			y_coeff[i] = arc1.y_coeff[i] * (1-param1) + arc2.y_coeff[i] * param1;
	}
	public void setParameters(float start_x, float start_y, Joint start_joint, float end_x, float end_y, Joint end_joint) {
		//Prüfen, ob Gerade
		if(((start_joint.dx2 == 0) && (end_joint.dx1 == 0)) && ((start_joint.dy2 == 0) && (end_joint.dy1 == 0))) {
			x_coeff[3] = start_x;
			x_coeff[2] = end_x - start_x;
			x_coeff[1] = 0;
			x_coeff[0] = 0;
			y_coeff[3] = start_y;
			y_coeff[2] = end_y - start_y;
			y_coeff[1] = 0;
			y_coeff[0] = 0;
		} else {
			// Uses start point P0, end point P1, start tangent T0 from the start joint's second
			// pair and end tangent T1 from the end joint's first pair. Then c2 = T0, c1 = 3(P1-P0)
			// - 2T0 - T1 and c0 = T0 + T1 + 2(P0-P1), so the four coefficients sum to P1 at t = 1.
			x_coeff[3] = start_x;
			x_coeff[2] = start_joint.dx2;
			x_coeff[1] = (3 * end_x) - (2 * start_joint.dx2) - (3 * start_x) - end_joint.dx1;
			x_coeff[0] = end_joint.dx1 + start_joint.dx2 + (2 * start_x) - (2 * end_x);
			y_coeff[3] = start_y;
			y_coeff[2] = start_joint.dy2;
			y_coeff[1] = (3 * end_y) - (2 * start_joint.dy2) - (3 * start_y) - end_joint.dy1;
			y_coeff[0] = end_joint.dy1 + start_joint.dy2 + (2 * start_y) - (2 * end_y);
		}
	}
	public void setParameters(int start_x, int start_y, Joint start_joint, int end_x, int end_y, Joint end_joint) {
		this.setParameters((float)start_x, (float)start_y, start_joint, (float)end_x, (float)end_y, end_joint);
	}
	public boolean isCubic() {
		if (x_coeff[1] == 0 && x_coeff[0] == 0 && y_coeff[1] == 0 && y_coeff[0] == 0)
			return false;
		else
			return true;
	}
	public double[] toLine(double[] coords) {
		if (coords == null)
			coords = new double[6];
		// On a straight arc indices 0 and 1 are zero, so the end point at t = 1 is c2 + c3.
		coords[0] = x_coeff[2] + x_coeff[3];
		coords[1] = y_coeff[2] + y_coeff[3];
		return coords;
	}
	public float[] toLine(float[] coords) {
		if (coords == null)
			coords = new float[6];
		coords[0] = x_coeff[2] + x_coeff[3];
		coords[1] = y_coeff[2] + y_coeff[3];
		return coords;
	}
	public float[] toBezierCubic(float[] coords) {
		if (coords == null)
			coords = new float[6];
		// Control points are P0 + c2/3, then P0 + 2c2/3 + c1/3, then the coefficient sum p(1);
		// only six entries are written.
		coords[0] = (x_coeff[2] / 3) + x_coeff[3];
		coords[1] = (y_coeff[2] / 3) + y_coeff[3];
		coords[2] = (x_coeff[1] / 3) + x_coeff[3] + 2 * (x_coeff[2] / 3);
		coords[3] = (y_coeff[1] / 3) + y_coeff[3] + 2 * (y_coeff[2] / 3);
		coords[4] = (x_coeff[0]) + x_coeff[1] + x_coeff[2] + x_coeff[3];
		coords[5] = (y_coeff[0]) + y_coeff[1] + y_coeff[2] + y_coeff[3];
		return coords;
	}
	public double[] toBezierCubic(double[] coords) {
		if (coords == null)
			coords = new double[6];
		coords[0] = (x_coeff[2] / 3) + x_coeff[3];
		coords[1] = (y_coeff[2] / 3) + y_coeff[3];
		coords[2] = (x_coeff[1] / 3) + x_coeff[3] + 2 * (x_coeff[2] / 3);
		coords[3] = (y_coeff[1] / 3) + y_coeff[3] + 2 * (y_coeff[2] / 3);
		coords[4] = (x_coeff[0]) + x_coeff[1] + x_coeff[2] + x_coeff[3];
		coords[5] = (y_coeff[0]) + y_coeff[1] + y_coeff[2] + y_coeff[3];
		return coords;
	}
	public boolean isBeginningCubic() {
		if (x_coeff[2] == 0 && y_coeff[2] == 0)
			return true;
		else
			return false;
	}
	public void setCompletion(float complete) {
		float start_x = x_coeff[3];
		float start_y = y_coeff[3];
		// Keeps t from 0 to complete, rescaled to 0..1: the new end is p(complete) and both
		// tangents are derivatives times complete. For example, complete 0.5 on x coefficients 0,
		// 0, 10, 0 gives end_x 5.
		float end_x = (x_coeff[0] * complete * complete * complete) + (x_coeff[1] * complete * complete) + (x_coeff[2] * complete) + x_coeff[3];
		float end_y = (y_coeff[0] * complete * complete * complete) + (y_coeff[1] * complete * complete) + (y_coeff[2] * complete) + y_coeff[3];
		Joint start_joint = new Joint(x_coeff[2] * complete, y_coeff[2] * complete, x_coeff[2] * complete, y_coeff[2] * complete);
		Joint end_joint = new Joint(((3 * x_coeff[0] * complete * complete) + (2 * x_coeff[1] * complete) + x_coeff[2]) * complete, ((3 * y_coeff[0] * complete * complete) + (2 * y_coeff[1] * complete) + y_coeff[2]) * complete, ((3 * x_coeff[0] * complete * complete) + (2 * x_coeff[1] * complete) + x_coeff[2]) * complete, ((3 * y_coeff[0] * complete * complete) + (2 * y_coeff[1] * complete) + y_coeff[2]) * complete);
		setParameters(start_x, start_y, start_joint, end_x, end_y, end_joint);
	}
}
