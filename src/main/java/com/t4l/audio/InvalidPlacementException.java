package com.t4l.audio;

/** Thrown when a clip edit names a span outside the audio entry. */
public class InvalidPlacementException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * The message is the only detail the exception carries.
	 */
	public InvalidPlacementException(String message) {
		super(message);
	}
}
