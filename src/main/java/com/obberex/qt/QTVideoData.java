/*
 * Adds an animation's video track to a QuickTime movie through com.t4l.qt.
 */
package com.obberex.qt;

import com.t4l.animation.Animation;
import com.t4l.swing.FeedbackMonitor;

import java.io.IOException;
import java.util.Vector;

import quicktime.QTException;
import quicktime.std.movies.Movie;

/** Done by com.t4l.qt.QTVideoData; disposables may be null. */
public class QTVideoData {
	public static void addVideoTrack(Movie m, Animation a, FeedbackMonitor fm, Vector disposables)
			throws QTException, IOException {
		// A null disposables becomes a new empty Vector, so the delegate never receives null, and
		// what it adds to that Vector is lost to the caller.
		com.t4l.qt.QTVideoData.addVideoTrack(m, a, fm, disposables == null ? new Vector() : disposables);
	}
}
