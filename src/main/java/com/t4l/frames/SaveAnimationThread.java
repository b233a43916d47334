package com.t4l.frames;

import com.t4l.UserCancelledException;

/** Saves the window's animation off the event thread; without a saved file this is a Save As. */
final class SaveAnimationThread extends Thread {
	final FRWindowActionListener listener;

	SaveAnimationThread(FRWindowActionListener listener, String threadName) {
		super(threadName);
		this.listener = listener;
	}

	public void run() {
		try {
			// Cancelling the Save As dialog ends quietly; other failures are printed.
			listener.window.docEditor.save();
		} catch (UserCancelledException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
