package com.t4l.animation;

import com.t4l.io.SuffixFileFilter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The entry to movie import: it loads the movie toolkit by name, so the program runs without it
 * (the QuickTime toolkit's constructor throws when QuickTime does not work).
 */
public class MovieUtilities {
	static MovieToolkit toolkit;
	static boolean initialized;

	/** Loads com.t4l.qt.QTUtils once; a failure leaves no toolkit. */
	public static synchronized void initialize() {
		if (initialized)
			return;
		// Set before the attempt, so a failure is not retried on every call.
		initialized = true;
		try {
			// The class is loaded by name only. A missing class or a constructor that throws ends
			// up in the catch, and toolkit stays null.
			toolkit = (MovieToolkit) Class.forName("com.t4l.qt.QTUtils").newInstance();
			System.out.println("QTUtils MovieToolkit added successfully.");
		} catch (Throwable t) {
		}
	}

	/** Accepts the readable movie files; nothing without a toolkit. */
	public static FilenameFilter getFilenameFilter() {
		initialize();
		return new SuffixFileFilter(toolkit == null ? new String[0] : toolkit.getReadableFileTypes());
	}

	/** The frames of a movie file, or null if it cannot be read. */
	public static FrameImporter getFrameImporter(File f) {
		initialize();
		return toolkit == null ? null : toolkit.getFrameImporter(f);
	}
}
