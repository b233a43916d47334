package com.t4l.window;

import com.t4l.OSTricks;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

/**
 * Knows the application's windows: which is foremost, where new ones go, which holds a given
 * file, and whether the program is quitting. It quits when the last document window is closed.
 */
public class WindowManager {
	public static final boolean usingWindows = OSTricks.usingWindows;
	/** True once shutdown is committed; worker threads stop. */
	public static volatile boolean systemClosing = false;
	static volatile boolean tryingToQuit = false;
	/** The frame most recently active (or active when a dialog was about to open). */
	static volatile Frame lastForemost;

	static {
		// Registered once, when the class loads; it sees the window events of every window in the
		// program.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent e) {
				Object w = e.getSource();
				if (e.getID() == WindowEvent.WINDOW_ACTIVATED && w instanceof Frame) {
					lastForemost = (Frame) w;
				} else if (e.getID() == WindowEvent.WINDOW_CLOSED && w instanceof HasDocumentManager
						&& getOpenWindowCount() == 0 && !tryingToQuit) {
					tryingToQuit = true;
					systemClosing = true;
					System.exit(0);
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
		// Also sets the flags when the program exits by any other path.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				tryingToQuit = true;
				systemClosing = true;
			}
		});
	}

	/** True once quitting has started. */
	public static boolean isTryingToQuit() { return tryingToQuit; }

	public static Frame[] getVisibleFrames() {
		Frame[] f = Frame.getFrames();
		Vector v = new Vector();
		for (int i = 0; i < f.length; i++)
			if (f[i].isVisible()) v.add(f[i]);
		return (Frame[]) v.toArray(new Frame[v.size()]);
	}

	/** The usable screen area (without task bar or menu bar), as a new object. */
	public static Dimension getScreenSize() {
		return screenBounds().getSize();
	}

	private static Rectangle screenBounds() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
	}

	public static void centerWindow(Window w) {
		// An unsized window is packed first, so it is centered by its real size.
		if (w.getWidth() == 0) w.pack();
		Rectangle r = screenBounds();
		// Math.max keeps a window larger than the screen at the top-left: screen width 1280 and
		// window width 1400 give an x offset of 0.
		w.setLocation(r.x + Math.max(0, (r.width - w.getWidth()) / 2), r.y + Math.max(0, (r.height - w.getHeight()) / 2));
	}

	/** The open document saved in file, in any window, or null. */
	public static DocumentEditor getDocumentEditor(File file) {
		// Only equal absolute paths match; two spellings of the same file do not.
		file = file.getAbsoluteFile();
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++) {
			// Disposed document frames are skipped.
			if (!(f[i] instanceof HasDocumentManager) || !f[i].isDisplayable()) continue;
			DocumentManager m = ((HasDocumentManager) f[i]).getDocumentManager();
			for (int j = 0; j < m.getDocumentEditorCount(); j++) {
				DocumentEditor d = m.getDocumentEditor(j);
				File saved = d instanceof FileDocumentEditor ? ((FileDocumentEditor) d).getSavedFile() : null;
				if (saved != null && saved.getAbsoluteFile().equals(file)) return d;
			}
		}
		return null;
	}

	/** The active frame, else the last active one still showing, else any visible frame; null if none. */
	public static Frame getForemost() {
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++)
			if (f[i].isActive()) return f[i];
		Frame last = lastForemost;
		if (last != null && last.isVisible()) return last;
		for (int i = 0; i < f.length; i++)
			if (f[i].isVisible()) return f[i];
		return null;
	}

	/** The number of document windows not yet disposed. */
	public static int getOpenWindowCount() {
		Frame[] f = Frame.getFrames();
		int n = 0;
		for (int i = 0; i < f.length; i++)
			if (f[i] instanceof HasDocumentManager && f[i].isDisplayable()) n++;
		return n;
	}

	/**
	 * Places and shows a new frame: cascaded below and right of the foremost frame (kept on
	 * screen), centered, and/or maximized.
	 */
	public static void handleNewFrame(Frame f, boolean cascade, boolean center, boolean maximize) {
		Frame front = getForemost();
		if (cascade && front != null && front != f) {
			Rectangle r = screenBounds();
			Point p = front.getLocation();
			// Cascade step of 22 pixels; a frame that would cross the right or bottom edge goes to
			// the top-left of the usable area.
			p.translate(22, 22);
			if (p.x + f.getWidth() > r.x + r.width || p.y + f.getHeight() > r.y + r.height) p = r.getLocation();
			f.setLocation(p);
		}
		if (center) centerWindow(f);
		f.setVisible(true);
		if (maximize) f.setExtendedState(Frame.MAXIMIZED_BOTH);
		f.toFront();
	}

	/**
	 * Called just before a dialog or file chooser opens: the frame active now stays the
	 * foremost frame (the dialog's parent for messages) while the dialog has the focus.
	 */
	public static void preparingDialog() {
		Frame[] f = Frame.getFrames();
		for (int i = 0; i < f.length; i++)
			if (f[i].isActive()) lastForemost = f[i];
	}
}
