package com.t4l.action;

/**
 * Thrown when an action (or an editor setter) would change a locked object, so nothing is changed.
 */
public class LockedException extends Exception {

	/**
	 * Carries no message; callers treat the type itself as the signal that the object is locked.
	 */
	public LockedException() { }

	public LockedException(String message) {
		super(message);
	}
}
