package com.t4l.animation;

import java.io.File;

/** A back-end that reads movie files (see MovieUtilities). */
public interface MovieToolkit {
	/** Suffixes without the dot, e.g. "mov". */
	public String[] getReadableFileTypes();

	/** The frames of the movie, or null if this toolkit cannot read it. */
	public FrameImporter getFrameImporter(File movie);
}
