package com.t4l.awt;

import java.awt.geom.Dimension2D;

/**
 * A width and height in a unit of length: 0 pixels, 1 inches or 2 centimetres. Conversions use a
 * resolution in pixels per inch.
 */
public class MeasuredDimension2D extends Dimension2D{

	double width,height;
	int units;

	public MeasuredDimension2D(double width,double height,int units){
		this.width = width;
		this.height = height;
		this.units = units;
	}

	public MeasuredDimension2D(MeasuredDimension2D d){
		this(d.width,d.height,d.units);
	}

	public double getWidth(){
		return width;
	}

	public double getHeight(){
		return height;
	}

	public void setSize(double width,double height){
		this.width = width;
		this.height = height;
	}

	public int getUnits(){
		return units;
	}

	/**
	 * Converts the width and height in place to the given unit, with resolution in pixels per
	 * inch; e.g. 144 x 72 pixels at 72 become 2 x 1 inches.
	 */
	public void setUnits(int units,double resolution){
		// k is pixels per old unit over pixels per new unit; inches to centimetres gives 2.54 at
		// any resolution.
		double k = pixelsPer(this.units,resolution)/pixelsPer(units,resolution);
		width *= k;
		height *= k;
		this.units = units;
	}

	private static double pixelsPer(int units,double resolution){
		// Pixels are the base unit; any units value other than 0 or 1 counts as centimetres, at
		// 2.54 per inch.
		return units==0 ? 1 : units==1 ? resolution : resolution/2.54;
	}

	/** Rounds to at most the given number of decimals, dropping trailing zeros: 3.0 gives "3". */
	public static String roundString(double value,int decimals){
		// new BigDecimal(double) keeps the exact binary value, so HALF_UP rounds that value, not
		// its shortest decimal form.
		return new java.math.BigDecimal(value).setScale(decimals,java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}
}
