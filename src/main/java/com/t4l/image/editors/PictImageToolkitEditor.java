package com.t4l.image.editors;

import com.t4l.image.ImageToolkit;

/** The PICT format in the Export dialog; it has no options. */
public class PictImageToolkitEditor extends AbstractToolkitEditor {
	public PictImageToolkitEditor(ImageToolkit toolkit) {
		// Leaves panel null, which means the format has no options to show.
		super(toolkit, "PICT");
	}
}
