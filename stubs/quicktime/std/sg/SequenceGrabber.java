/*
 * Stand-in for QuickTime for Java (no native engine here): the sequence grabber of capture devices.
 */
package quicktime.std.sg;

import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;

/**
 * Previews and records through its channels: on each idle a video channel draws its next frame into
 * the graphics world; when recording stops a sound channel writes what it took to the output file.
 */
public class SequenceGrabber extends QTObject {
	QDGraphics world;
	QTFile output;
	Vector channels = new Vector();
	/** 0 stopped, 2 previewing, 1 recording (as the usage flags). */
	private int mode;
	private long recordStart;

	public SequenceGrabber() throws QTException {
	}

	public void setGWorld(QDGraphics g, Object device) throws QTException {
		world = g;
	}

	public void setDataOutput(QTFile f, int flags) throws QTException {
		// Ignores flags, which in QuickTime select how output is written.
		output = f;
	}

	/**
	 * Empty in this stub; QuickTime readies the channels here.
	 */
	public void prepare(boolean preview, boolean record) throws QTException {
	}

	public void startPreview() throws QTException {
		mode = 2;
	}

	public void startRecord() throws QTException {
		mode = 1;
		recordStart = System.currentTimeMillis();
	}

	public void stop() throws QTException {
		int m = mode;
		mode = 0;
		for (int i = 0; m == 1 && i < channels.size(); i++) {
			SGChannel c = (SGChannel) channels.get(i);
			if ((c.usage & 1) != 0)
				c.recorded(System.currentTimeMillis() - recordStart);
		}
	}

	public boolean isPreviewMode() throws QTException {
		return mode == 2;
	}

	public boolean isRecordMode() throws QTException {
		return mode == 1;
	}

	/** True while previewing or recording, when idle has work to do. */
	public boolean idleMore() throws QTException {
		return mode != 0;
	}

	public void idle() throws QTException {
		for (int i = 0; mode != 0 && i < channels.size(); i++) {
			SGChannel c = (SGChannel) channels.get(i);
			if ((c.usage & mode) != 0)
				c.idle();
		}
	}

	public void disposeChannel(SGChannel c) throws QTException {
		channels.remove(c);
	}

	public void release() throws QTException {
		mode = 0;
		channels.clear();
	}
}
