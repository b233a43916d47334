package com.t4l;

/** Something that may be cancelled while it runs. */
public interface Cancellable {

	/**
	 * True once the work has been asked to stop.
	 */
	boolean isCancelled();
}
