package com.t4l.io;

import com.t4l.OSTricks;

import java.io.File;

/** The user's iPhoto library, a Mac-only service. */
public class IPhotoUtilities {

	/** Whether this is a Mac with an iPhoto library; always false elsewhere. */
	public static boolean isIPhotoAvailable() {
		// Only checks the default library place; a library kept elsewhere counts as missing.
		return OSTricks.usingMac
				&& new File(System.getProperty("user.home"), "Pictures/iPhoto Library/AlbumData.xml").isFile();
	}

	/** Nothing is preloaded: this build has no bridge to the iPhoto application. */
	public static void initialize() {
	}
}
