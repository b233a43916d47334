/*
 * Holds a fraction as a numerator and a denominator, either given directly or derived from a float
 * by scaling by 10 to the MAX_PRECISION, truncating and reducing.
 */
package com.t4l.vb;

class Fraction {
	public long numerator = 0;
	public long denominator = 1;
	public static int MAX_PRECISION = 5;
	public Fraction(int numerator, int denominator) {
		this.numerator = numerator;
		this.denominator = denominator;
	}
	public Fraction(float value) {
		long denominator = 1; //Nenner
		long numerator;
		for (int i = 0; i < MAX_PRECISION; i++) {
			denominator *= 10;
		}
		numerator = (long)(value * denominator);
		long div = 2;
		// Trial division restarts at 2 after every common factor, then tries 3, 5, 7 and so on.
		// For example, 0.75 gives 75000/100000, which reduces to 3/4, and 0 ends as 0/1.
		while (div <= denominator) {
			if (numerator % div == 0 && denominator % div == 0) {
				numerator = numerator / div;
				denominator = denominator / div;
				div = 2;
				continue;
			}
			div += 1;
			if (div % 2 == 0)
				div += 1;
		}
		this.numerator = (int)numerator;
		this.denominator = (int)denominator;
	}
}
