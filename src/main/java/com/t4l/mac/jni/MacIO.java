package com.t4l.mac.jni;

/**
 * Native Mac input: the pen tablet. Needs the native library "MacIO"; without it the class fails
 * to load, and Tablet treats the tablet as absent.
 */
public class MacIO {

	static {
		// Runs when the class is first used. A missing library throws UnsatisfiedLinkError then.
		System.loadLibrary("MacIO");
	}

	/** Opens the tablet. */
	public static native void tabletStartup();

	/** Reads the latest tablet packet into six values, the pressure (0 to 1) at [3]; returns 0 or more on success. */
	public static native int getTabletPacket(float[] six);
}
