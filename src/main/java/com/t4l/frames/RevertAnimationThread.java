/*
 * Reverts the window's document to its saved file on a worker thread, asking first only when there
 * are unsaved changes. A document that was never saved is left alone, and a failed revert is only
 * printed.
 */
package com.t4l.frames;

import com.t4l.swing.MessageDialog;

import java.io.File;

/** Throws away the changes by reloading the saved file, after the user agrees. */
final class RevertAnimationThread extends Thread {
	final FRWindowActionListener listener;

	RevertAnimationThread(FRWindowActionListener listener, String threadName) {
		super(threadName);
		this.listener = listener;
	}

	public void run() {
		FRWindow w = listener.window;
		File f = w.docEditor.getSavedFile();
		if (f == null) return;
		if (w.docEditor.isDirty()
				&& MessageDialog.showQuestionDialog(w, FRWindow.strings.get("RevertQuestion", f.getName()), 0) != 0)
			return;
		try {
			w.docEditor.revertFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
