package com.t4l.error;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.UserFriendlyException;

import java.io.IOException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Which printed throwables ask for the error dialog. The test runs on the event thread and reads
 * ErrorManager's queue there, so the queued dialog is emptied before its watcher could show it.
 */
class ErrorManagerTest {

	/** Moves t's origin out of com.t4l.error, whose own failures are only logged. */
	static Throwable fromFrames(Throwable t) {
		t.setStackTrace(new StackTraceElement[] { new StackTraceElement("com.t4l.frames.FRWindow", "save", "FRWindow.java", 1) });
		return t;
	}

	@Test
	void onlyErrorsAndUserFriendlyExceptionsAskForADialog() throws Exception {
		ErrorManager.initialize();
		assertTrue(System.err instanceof ErrorFilter, "System.err reaches ErrorManager");
		final UserFriendlyException friendly = new UserFriendlyException("The file is locked.");
		final Object[] seen = new Object[5];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					ErrorManager.errors.clear();
					fromFrames(new IOException("merely logged")).printStackTrace();
					seen[0] = ErrorManager.errors.size();
					// Listed by IgnorableErrorHandler, which is asked before the default handler.
					fromFrames(new UnsatisfiedLinkError("no QTJNative in java.library.path")).printStackTrace();
					seen[1] = ErrorManager.errors.size();
					fromFrames(friendly).printStackTrace();
					fromFrames(new Error("broken")).printStackTrace();
					seen[2] = ErrorManager.errors.size();
					seen[3] = ErrorManager.errors.get(0);
					seen[4] = ErrorManager.errors.get(1);
				}
				finally {
					ErrorManager.errors.clear();
				}
			}
		});
		assertEquals(0, seen[0]);
		assertEquals(0, seen[1]);
		assertEquals(2, seen[2]);
		ErrorHolder f = (ErrorHolder) seen[3], e = (ErrorHolder) seen[4];
		assertSame(friendly, f.t);
		assertEquals("The file is locked.", f.msg[0]);
		assertEquals("", f.msg[1]);
		// An Error adds the save-and-exit note.
		assertEquals("broken", e.msg[0]);
		assertNotEquals("", e.msg[1]);
	}
}
