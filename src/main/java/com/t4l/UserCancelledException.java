package com.t4l;

/** Signals that the user cancelled an operation; ErrorManager drops it silently. */
public class UserCancelledException extends RuntimeException {

	/**
	 * Without a message, getMessage() returns null.
	 */
	public UserCancelledException() {
	}

	public UserCancelledException(String message) {
		super(message);
	}
}
