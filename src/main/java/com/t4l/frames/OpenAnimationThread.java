package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;

import java.io.File;

/** Asks for an animation file (.fra or .vbd) and opens it; closing the dialog cancels. */
final class OpenAnimationThread extends Thread {
	final FRWindowActionListener listener;

	OpenAnimationThread(FRWindowActionListener listener) {
		this.listener = listener;
	}

	public void run() {
		File file = MiscIO.openFileDialog(null, listener.window, Tech4Learning.getFRVBDFileFilter(),
				FRWindow.strings.get("FRFiles"));
		// Cancelling the dialog ends this thread with UserCancelledException, and nothing is
		// opened.
		if (file == null) throw new UserCancelledException();
		listener.window.open(file);
	}
}
