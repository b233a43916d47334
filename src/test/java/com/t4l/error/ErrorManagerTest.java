package com.t4l.error;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.UserFriendlyException;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;

import java.awt.Window;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Which printed throwables ask for the error dialog, read from ErrorManager's queue on the event
 * thread before its watcher could show it; what the shown dialog says, and a held-back dialog.
 */
class ErrorManagerTest {

	/** Moves t's origin out of com.t4l.error, whose own failures are only logged. */
	static Throwable fromFrames(Throwable t) {
		// A single frame in com.t4l.frames. Without it the origin is this test, in com.t4l.error,
		// and nothing would be queued.
		t.setStackTrace(new StackTraceElement[] { new StackTraceElement("com.t4l.frames.FRWindow", "save", "FRWindow.java", 1) });
		return t;
	}

	@Test
	void onlyErrorsAndUserFriendlyExceptionsAskForADialog() throws Exception {
		ErrorManager.initialize();
		assertTrue(System.err instanceof ErrorFilter, "System.err reaches ErrorManager");
		final UserFriendlyException friendly = new UserFriendlyException("The file is locked.");
		final Object[] seen = new Object[5];
		// Runs on the event thread so the queue is read before the watcher can take entries off to
		// show them.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					// Starts from an empty queue. The finally empties it again so no dialog
					// follows for these throwables.
					ErrorManager.errors.clear();
					fromFrames(new IOException("merely logged")).printStackTrace();
					// An exception that is neither an Error nor a UserFriendlyException is only
					// logged.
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
		// Queued in print order, so the friendly exception comes first.
		ErrorHolder f = (ErrorHolder) seen[3], e = (ErrorHolder) seen[4];
		assertSame(friendly, f.t);
		assertEquals("The file is locked.", f.msg[0]);
		// A UserFriendlyException carries no save-and-exit note.
		assertEquals("", f.msg[1]);
		// An Error adds the save-and-exit note.
		assertEquals("broken", e.msg[0]);
		assertNotEquals("", e.msg[1]);
	}

	/** The showing dialog that holds ErrorManager's panel. */
	static JDialog errorDialog() throws Exception {
		// Waits up to about 5 seconds (250 × 20 ms) for the watcher to show the dialog.
		for (int i = 0; i < 250; i++) {
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++)
				if (all[j] instanceof JDialog && all[j].isShowing() && SwingUtilities.isDescendingFrom(ErrorManager.errorPanel, all[j]))
					return (JDialog) all[j];
			Thread.sleep(20);
		}
		throw new AssertionError("no error dialog");
	}

	/** Closes d and returns the text of its warning line as it was shown. */
	static String closeDialog(final JDialog d) throws Exception {
		final String[] warning = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Read before dispose, while the label still holds this dialog's text.
				warning[0] = ErrorManager.warningLabel.getText();
				d.dispose();
			}
		});
		return warning[0];
	}

	@Test
	void theSaveAndExitNoteStaysWithItsOwnDialog() throws Exception {
		ErrorManager.initialize();
		// Initializes only once per JVM, in case another test already did.
		if (PreferenceManager.roaming == null) PreferenceManager.initialize("Frames Test.pref", null);
		// taken as tested and unreachable, so the dialog asks no server whether a log can be sent
		java.lang.reflect.Field tested = SessionManager.class.getDeclaredField("uslTested");
		tested.setAccessible(true);
		tested.setBoolean(null, true);
		fromFrames(new Error("broken")).printStackTrace();
		// The Error dialog shows the note. The next dialog, for a friendly exception, must not
		// inherit it.
		assertNotEquals("", closeDialog(errorDialog()));
		fromFrames(new UserFriendlyException("The file is locked.")).printStackTrace();
		assertEquals("", closeDialog(errorDialog()));
	}

	@Test
	void aHeldBackDialogLeavesTheEventThreadFree() throws Exception {
		ErrorManager.initialize();
		// Nonzero holds the dialog back. It is reset in finally so later tests get their dialogs.
		ErrorManager.lockedErrorDialog = 1;
		try {
			fromFrames(new UserFriendlyException("The file is locked.")).printStackTrace();
			final CountDownLatch ran = new CountDownLatch(1);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ran.countDown();
				}
			});
			assertTrue(ran.await(5, TimeUnit.SECONDS), "other events run while the dialog is held back");
		}
		finally {
			// Drops the queued entry so it is not shown once the hold is lifted.
			ErrorManager.errors.clear();
			ErrorManager.lockedErrorDialog = 0;
		}
	}
}
