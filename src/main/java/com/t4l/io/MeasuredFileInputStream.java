package com.t4l.io;

import com.t4l.event.ProgressEvent;
import com.t4l.event.ProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Vector;

/**
 * Reads a file and tells its listeners the fraction read after each read. A listener may throw
 * UserCancelledException to stop the read.
 */
public class MeasuredFileInputStream extends MeasuredInputStream {
	private final long length;
	private final Vector listeners = new Vector();

	public MeasuredFileInputStream(File f) throws FileNotFoundException {
		super(new FileInputStream(f));
		// The length is read once at open; a file that grows meanwhile is capped at 1 below.
		length = f.length();
	}

	public void addProgressListener(ProgressListener l) {
		listeners.add(l);
	}

	protected void counted(long n) {
		super.counted(n);
		// Example: 512 of 2048 bytes gives 0.25. An empty file, or one whose length is 0, reports
		// 1.
		ProgressEvent e = new ProgressEvent(this, length > 0 ? Math.min(1, (double) getBytesRead() / length) : 1);
		// A listener that throws stops the read, and the listeners after it are not told.
		for (int i = 0; i < listeners.size(); i++)
			((ProgressListener) listeners.get(i)).stateChanged(e);
	}
}
