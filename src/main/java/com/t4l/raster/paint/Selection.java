package com.t4l.raster.paint;

/**
 * The selection tools of the image editor and the preferences that choose them.
 */
public class Selection{

	/** Roaming int preference: the current selection tool, one of the MODE values. */
	public static final String TYPE_KEY = "selection.type";

	/** Roaming float preference: how far (0 to 1) a colour may differ to join the magic wand's region. */
	public static final String WAND_TOLERANCE = "selection.wand.tolerance";

	/**
	 * These numbers are stored under TYPE_KEY, so existing values must not change.
	 */
	public static final int MODE_RECT = 0;
	public static final int MODE_OVAL = 1;
	public static final int MODE_LASSO = 2;
	public static final int MODE_WAND = 3;
}
