package com.t4l.image;

import com.sun.jimi.core.util.ProgressListener;

/** A toolkit that reports the progress of the images it writes. */
public interface HasProgressListener {
	/**
	 * Sets the listener that receives the progress of the images this toolkit writes.
	 */
	public void setProgressListener(ProgressListener listener);
}
