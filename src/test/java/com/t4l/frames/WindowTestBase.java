package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.error.ErrorHandler;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Set-up shared by the tests that drive a real FRWindow: a new window per test, errors that reach
 * the ErrorManager (where ActionManager reports a failed action) fail the test.
 */
public abstract class WindowTestBase {

	/** Code to run on the event thread. */
	interface Step {
		void run() throws Exception;
	}

	FRWindow w;
	/**
	 * Every Throwable that reaches the handler; closeWindow requires it to be empty.
	 */
	final Vector errors = new Vector();
	final ErrorHandler handler = new ErrorHandler() {
		public boolean handleThrowable(Throwable t) {
			errors.add(t);
			// as a String: a printed Throwable would come back here through ErrorManager's filter
			System.err.println(ErrorManager.getStackTrace(t));
			return true;
		}
	};

	/** The start-up steps of Frames.main that come before its first window. */
	@BeforeAll
	static void startUp() {
		// Preferences are set up once per JVM; a null roaming set means no test has done it yet.
		if (PreferenceManager.roaming == null) PreferenceManager.initialize("Frames Test.pref", null);
		Frames.editorStrings = new Strings("com/t4l/frames/editor/Editors");
		VisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
		VisualMember.ALWAYS_ACCEPT_CHILDREN = false;
		VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;
		VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
	}

	@BeforeEach
	void openWindow() throws Exception {
		// Added before the window is made, so errors during construction count too.
		ErrorManager.addErrorHandler(handler);
		edt(new Step() {
			public void run() {
				w = new FRWindow();
			}
		});
	}

	@AfterEach
	void closeWindow() throws Exception {
		ErrorManager.removeErrorHandler(handler);
		edt(new Step() {
			public void run() {
				// hidden, not disposed: WindowManager quits the program when the last window closes
				w.docEditor.setFileLocking(null, false);
				w.setVisible(false);
			}
		});
		// Checked after the window is hidden, so errors raised while closing count too; the string
		// compare puts them in the failure message.
		assertEquals("[]", errors.toString());
	}

	/**
	 * Runs s on the event thread and waits. Its Exceptions are caught there and rethrown here
	 * unchanged. Only Errors, such as failed assertions, come through InvocationTargetException,
	 * wrapped in a RuntimeException.
	 */
	static void edt(final Step s) throws Exception {
		final Exception[] thrown = new Exception[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						s.run();
					} catch (Exception e) {
						thrown[0] = e;
					}
				}
			});
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		}
		if (thrown[0] != null) throw thrown[0];
	}

	/** Whether this process still holds f open (one of the links in /proc/self/fd leads to it). */
	public static boolean isOpen(File f) throws IOException {
		// Each entry in /proc/self/fd is a symbolic link per open descriptor, so this needs a
		// system that has /proc.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; i < fds.length; i++) {
			try {
				// Links hold resolved paths, so f is made canonical first, for example when the
				// temp folder is reached through a link.
				if (Files.readSymbolicLink(fds[i].toPath()).equals(f.getCanonicalFile().toPath())) return true;
			} catch (IOException e) { // closed meanwhile
			}
		}
		return false;
	}

	/** The group holding the window's frames. */
	VectorSelectableNode frames() {
		return FRWindow.framesGroup(w.docEditor.root);
	}
}
