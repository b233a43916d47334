package com.t4l;

/** Miscellaneous platform facts. */
public class Misc {

	public static boolean usingMac = OSTricks.usingMac;

	/** The Java specification version as a number: "1.4" gives 1.4, "17" gives 17. */
	public static float getJavaVersion() {
		// A specification version that is no plain number would throw NumberFormatException.
		return Float.parseFloat(System.getProperty("java.specification.version"));
	}
}
