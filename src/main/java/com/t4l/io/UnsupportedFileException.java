package com.t4l.io;

/** Some files are of a type the program cannot use; the message names them for the user. */
public class UnsupportedFileException extends RuntimeException {

	/**
	 * Unchecked, so it passes through code that declares no exceptions.
	 */
	public UnsupportedFileException(String message) {
		super(message);
	}
}
