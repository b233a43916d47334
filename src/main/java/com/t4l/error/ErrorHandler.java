package com.t4l.error;

/** Handles a throwable that reached ErrorManager. */
public interface ErrorHandler {

	/** Returns true when t is dealt with and no further handler should see it. */
	boolean handleThrowable(Throwable t);
}
