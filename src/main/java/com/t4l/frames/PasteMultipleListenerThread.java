package com.t4l.frames;

import com.t4l.error.ErrorManager;

/** Pastes into every selected frame; on any failure it falls back to a normal paste. */
final class PasteMultipleListenerThread extends Thread {
	final FRWindowActionListener listener;

	PasteMultipleListenerThread(FRWindowActionListener listener) {
		this.listener = listener;
	}

	public void run() {
		try {
			listener.window.pasteMultiple();
		} catch (Exception e) {
			System.err.println("The following error occurred while attempting to paste into multiple frames:");
			ErrorManager.println(e);
			System.err.println("... attempting a normal paste operation instead.");
			// The fallback runs only after pasteMultiple threw; a failure in normalPaste is not
			// caught here.
			listener.window.normalPaste();
		}
	}
}
