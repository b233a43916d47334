/*
 * Reads the first VideoMedia track's raw sample bytes and durations in seconds while a QuickTime
 * session is open, then closes it. getFrame decodes only with ImageIO, so it needs no session, and
 * only formats ImageIO can read give images.
 */
package com.t4l.qt;

import com.t4l.animation.FrameImporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;

/**
 * The frames of the first video track of a movie, read at once. A gap in the track lengthens the
 * frame before it; a frame is decoded when asked for.
 */
public class QTFrameImporter implements FrameImporter {
	/**
	 * Parallel lists: index i of each describes the same frame.
	 */
	Vector samples = new Vector(), durations = new Vector();

	public QTFrameImporter(File f) throws QTException, IOException {
		QTSession.open();
		try {
			Movie m = MiscQT.readMovie(f);
			for (int i = 1; i <= m.getTrackCount(); i++) {
				Media media = m.getIndTrack(i).getMedia();
				if (media instanceof VideoMedia) {
					double scale = media.getTimeScale();
					for (int j = 0; j < media.getSampleCount(); j++) {
						// Track time units over the time scale give seconds, e.g. 20 units at
						// scale 600 is 1/30 s.
						double d = media.getSampleDuration(j) / scale;
						if (media.getSample(j) != null) {
							samples.add(media.getSample(j));
							durations.add(new Double(d));
						} else if (durations.size() > 0) {
							// A gap before any kept frame has no frame to lengthen, so its time is
							// dropped.
							int last = durations.size() - 1;
							durations.set(last, new Double(getFrameDuration(last) + d));
						}
					}
					// Only the first video track is read.
					break;
				}
			}
			m.disposeQTObject();
		} finally {
			// Runs even when reading throws.
			QTSession.close();
		}
		if (samples.size() == 0)
			throw new IOException("The movie \"" + f.getName() + "\" has no video frames.");
	}

	public int getFrameCount() {
		return samples.size();
	}

	public BufferedImage getFrame(int i) throws IOException {
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream((byte[]) samples.get(i)));
		// ImageIO.read returns null when no reader recognises the bytes.
		if (bi == null)
			throw new IOException("Frame " + i + " is in a form that cannot be decoded.");
		return bi;
	}

	public double getFrameDuration(int i) {
		return ((Double) durations.get(i)).doubleValue();
	}
}
