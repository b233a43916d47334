package com.t4l.io;

import java.io.IOException;

/** A document file is locked by another program or user. */
public class FileLockedException extends IOException {

	/**
	 * Being an IOException, it is caught by any IOException handler that does not catch it first.
	 */
	public FileLockedException(String message) {
		super(message);
	}
}
