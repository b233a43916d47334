package com.t4l;

/** An exception whose message is written for the user and is shown without a stack trace. */
public class UserFriendlyException extends RuntimeException {

	public UserFriendlyException(String message) {
		// The message reaches the user as given, so it is written for them.
		super(message);
	}
}
