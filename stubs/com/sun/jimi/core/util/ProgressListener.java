/*
 * Stand-in for com.sun.jimi.core.util.ProgressListener of the Jimi image library (not served by
 * any registry): progress of a long image encode.
 */
package com.sun.jimi.core.util;

/** Told about the progress of an image being written. */
public interface ProgressListener {
	void setStarted();

	/** Progress as a percentage, 0 to 100. */
	void setProgressLevel(int percent);

	void setFinished();

	void setAbort();

	void setAbort(String reason);
}
