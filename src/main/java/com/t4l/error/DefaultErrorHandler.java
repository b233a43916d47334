package com.t4l.error;

import com.t4l.UserFriendlyException;

import java.awt.GraphicsEnvironment;

/**
 * The last handler tried; it consumes every throwable. Those the user must hear of get the error
 * dialog: uncaught throwables, Errors (with the save-and-exit note) and UserFriendlyExceptions.
 * A throwable that code caught and merely logged stays in the log, where it is already printed.
 */
public class DefaultErrorHandler implements ErrorHandler {

	public boolean handleThrowable(Throwable t) {
		// A failure inside error handling (the dialog itself) is only logged, so it cannot loop.
		if (GraphicsEnvironment.isHeadless() || mentions(t.getStackTrace(), "com.t4l.error.")) {
			return true;
		}
		if (t instanceof Error || t instanceof UserFriendlyException
				|| mentions(new Throwable().getStackTrace(), ".uncaughtException")) {
			// Only an Error gets the save-and-exit note.
			ErrorManager.showErrorDialog(t, t instanceof Error, false);
		}
		return true;
	}

	/** Whether a frame's class.method name in trace contains s. */
	private static boolean mentions(StackTraceElement[] trace, String s) {
		for (int i = 0; i < trace.length; i++) {
			// Matching is by substring, so "com.t4l.error." matches every class of that package
			// and its subpackages.
			if ((trace[i].getClassName() + "." + trace[i].getMethodName()).indexOf(s) != -1) {
				return true;
			}
		}
		return false;
	}
}
