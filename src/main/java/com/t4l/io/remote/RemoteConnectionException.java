package com.t4l.io.remote;

import java.io.IOException;

/** Connecting or logging in to a remote server failed. */
public class RemoteConnectionException extends IOException {

	/**
	 * An IOException, so handlers of IOException catch this too.
	 */
	public RemoteConnectionException(String message) {
		super(message);
	}
}
