package com.t4l.swing;

import java.awt.GraphicsEnvironment;

/** Font helpers. */
public class FontChooser {
	private static String[] fonts;

	/** The names of the installed font families (looked up once). */
	public static synchronized String[] getAllFonts() {
		if (fonts == null)
			fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		// Every caller gets the same array, so a change made to it is seen by all.
		return fonts;
	}
}
