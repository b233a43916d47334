package com.t4l.event;

import java.util.EventListener;

/** Told of an operation's progress; may throw UserCancelledException to stop it. */
public interface ProgressListener extends EventListener {

	/**
	 * Throwing UserCancelledException from here stops the operation that reported.
	 */
	void stateChanged(ProgressEvent e);
}
