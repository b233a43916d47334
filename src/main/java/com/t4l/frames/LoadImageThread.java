/*
 * Reads one picture file into visual members on a worker thread and shows a feedback monitor while
 * it loads. Any members it gets are added to the window. A user cancel is dropped quietly; any
 * other failure is logged and rethrown as an unsupported-file error that names the file.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.UnsupportedFileException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualMember;

import java.io.File;

/** Reads a picture file and puts it on the current frame; a file that cannot be read is reported. */
final class LoadImageThread extends Thread {
	final FRWindowActionListener listener;
	final File image;

	LoadImageThread(FRWindowActionListener listener, File image) {
		this.listener = listener;
		this.image = image;
	}

	public void run() {
		FRWindow w = listener.window;
		FeedbackMonitor pm = w.showFeedbackMonitor(image.getName(), FRWindow.strings.get("LoadingImageTitle"));
		try {
			VisualMember[] m = VisualMember.createVisualMember(image, pm);
			// A null or empty result adds nothing and raises no error.
			if (m != null && m.length > 0) w.add(m, null, 0);
		} catch (UserCancelledException e) {
		} catch (Exception e) {
			ErrorManager.println(e);
			throw new UnsupportedFileException(FRWindow.strings.get("UnsupportedError1") + image.getName());
		} finally {
			pm.finish();
		}
	}
}
