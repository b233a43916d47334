package com.t4l.io;

import com.t4l.OSTricks;

import java.io.File;

/** The user's iTunes library, a Mac-only service. */
public class ITunesUtilities {

	/** Whether this is a Mac with an iTunes library; always false elsewhere. */
	public static boolean isITunesAvailable() {
		// Only checks the default library place; a library kept elsewhere counts as missing.
		return OSTricks.usingMac
				&& new File(System.getProperty("user.home"), "Music/iTunes/iTunes Music Library.xml").isFile();
	}

	/** Nothing is preloaded: this build has no bridge to the iTunes application. */
	public static void initialize() {
	}
}
