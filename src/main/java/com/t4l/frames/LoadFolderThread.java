package com.t4l.frames;

import com.t4l.io.UnsupportedFileException;

import java.io.File;

/** Adds a frame for each supported picture in a folder; a folder without any is reported. */
final class LoadFolderThread extends Thread {
	final FRWindowActionListener listener;
	final File folder;

	LoadFolderThread(FRWindowActionListener listener, File folder) {
		this.listener = listener;
		this.folder = folder;
	}

	public void run() {
		// A null result means no frame was added; the exception ends this thread and names the
		// folder.
		if (listener.window.addFolder(folder) == null)
			throw new UnsupportedFileException(FRWindow.strings.get("UnsupportedError1") + folder.getName());
	}
}
