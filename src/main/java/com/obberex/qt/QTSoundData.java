/*
 * Adds an audio track to a QuickTime movie by passing all four arguments unchanged to the
 * com.t4l.qt method of the same name.
 */
package com.obberex.qt;

import com.t4l.audio.AudioTrack;

import java.io.IOException;

import quicktime.QTException;
import quicktime.std.movies.Movie;

/** Done by com.t4l.qt.QTSoundData. */
public class QTSoundData {
	public static void addAudioTrackToMovie(AudioTrack t, Movie m, boolean loops, String dataType)
			throws QTException, IOException {
		com.t4l.qt.QTSoundData.addAudioTrackToMovie(t, m, loops, dataType);
	}
}
