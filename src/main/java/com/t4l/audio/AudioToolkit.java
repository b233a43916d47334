package com.t4l.audio;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * An audio back-end used by AudioUtilities. A toolkit declines an entry it cannot handle by
 * returning false or null, or by throwing UnsupportedOperationException. Times are in seconds
 * unless named millis.
 */
public interface AudioToolkit {
	/** File suffixes this toolkit reads, without the dot, e.g. "wav". */
	public String[] getReadableFileTypes();

	/**
	 * Plays the entry at its start time, counted from the wall-clock time trackStartMillis of
	 * track time 0; time already past is skipped. A blocking call returns once playback starts.
	 */
	public boolean play(AudioEntry audio, boolean block, long trackStartMillis, double duration) throws Exception;

	/**
	 * Plays media time startTime up to intervalStop at the given rate, starting at the wall-clock
	 * time systemStartMillis (negative for now). The listener, if any, hears ProgressEvents.
	 */
	public boolean playClip(AudioEntry audio, long systemStartMillis, double startTime, double intervalStart,
			double intervalStop, float rate, ChangeListener listener) throws Exception;

	public boolean stop(AudioEntry audio);

	/** Shows a modal recorder; returns the new entry, or null if cancelled. */
	public AudioEntry record(JFrame host) throws Exception;

	public boolean copyClip(AudioEntry audio, double startTime, double duration);

	public boolean cutClip(AudioEntry audio, double startTime, double duration);

	public boolean pasteClip(AudioEntry audio, double insertionPoint);

	/** Removes the span (relative to the entry's file) by giving the entry a new file. */
	public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception;

	/** The length of the entry's file. */
	public double getNaturalDuration(AudioEntry audio) throws Exception;

	/** "sound", "music", or null if unknown. */
	public String getDataType(AudioEntry audio);

	/** Returns null if this toolkit cannot read the file. */
	public AudioEntry createAudioEntry(File file, String name) throws Exception;

	/**
	 * Stops whatever the toolkit still plays.
	 */
	public void shutdown();
}
