package com.t4l.image.editors;

/**
 * The editor of a PNG writer built on Batik, which is not installed. Its transparency option is
 * the PNG one, since both write pngimagetoolkit.transparency.
 */
public class BatikPngImageToolkitEditor {
	/**
	 * Sets the shared PNG option, so turning it off also clears the PNG preference.
	 */
	public static void setTransparencyOption(boolean b) {
		PngImageToolkitEditor.setTransparencyOption(b);
	}
}
