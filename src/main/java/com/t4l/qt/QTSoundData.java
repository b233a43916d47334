package com.t4l.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

import java.io.IOException;

import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;

/** Writes the entries of an audio track into a movie. */
public class QTSoundData {
	/**
	 * Adds a track to the movie for each entry of t, placed at its start time: with dataType null
	 * every entry that is not "music" (MIDI), with "music" only those. An entry gives what it plays,
	 * duration x rate seconds of its file, repeated when it loops and loops is true.
	 */
	public static void addAudioTrackToMovie(AudioTrack t, Movie m, boolean loops, String dataType)
			throws QTException, IOException {
		for (int i = 0; i < t.getAudioEntryCount(); i++) {
			AudioEntry e = t.getAudioEntry(i);
			// Keeps an entry only when its being music matches whether dataType is "music"; any
			// other dataType acts like null.
			if ("music".equals(e.getDataType()) != "music".equals(dataType))
				continue;
			Media src = MiscQT.readMovie(e.getFile()).getIndTrack(1).getMedia();
			int scale = src.getTimeScale(), len = src.getDuration();
			// Rounded to whole media time units; for example, 2 seconds at rate 1 and scale 600
			// gives 1200.
			int want = (int) (e.getDuration() * e.getRate() * scale + .5), at = (int) (e.getStartTime() * scale + .5);
			Media out = src.copy(0, 0);
			// len > 0 keeps an empty source from looping forever; each pass inserts one copy, and
			// the last is cut to what is left.
			for (int done = 0; done < want && len > 0; done += len) {
				out.insert(at + done, src.copy(0, Math.min(len, want - done)));
				if (!loops || !e.isLooping())
					break;
			}
			m.addTrack(out, 0, 0);
		}
	}
}
