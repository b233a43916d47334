package com.obberex.audio;

import com.t4l.audio.AudioEntry;

import java.io.Serializable;
import java.util.Vector;

/** The audio track of an imported VBD document, converted to a com.t4l.audio.AudioTrack. */
public class AudioTrack implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The AudioEntry objects in start-time order. */
	Vector entries = new Vector();

	public AudioTrack() {
	}

	public int getAudioEntryCount() {
		return entries.size();
	}

	/** A new track holding copies of the entries at their start times. */
	public com.t4l.audio.AudioTrack toT4LTrack() {
		com.t4l.audio.AudioTrack t = new com.t4l.audio.AudioTrack();
		for (int i = 0; i < entries.size(); i++) {
			// The new track gets clones, never the entries held here, each added at its own start
			// time.
			AudioEntry e = (AudioEntry) ((AudioEntry) entries.get(i)).clone();
			t.addAudioEntry(e, e.getStartTime());
		}
		return t;
	}

	public Object clone() {
		AudioTrack t = new AudioTrack();
		for (int i = 0; i < entries.size(); i++)
			t.entries.add(((AudioEntry) entries.get(i)).clone());
		return t;
	}
}
