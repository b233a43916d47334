package com.t4l.debug;

/** The stamp of a release build; both stay null in a development build, and the session log then leaves them out. */
public class BuildInfo {

	/**
	 * Left null in a development build; a release build sets both.
	 */
	public static String buildDate = null;
	public static String buildNumber = null;
}
