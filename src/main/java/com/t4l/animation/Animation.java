package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;

/**
 * A sequence of frames of one size, each lasting its own time, with audio tracks: what the movie
 * and GIF exporters write.
 */
public interface Animation {
	public String getName();

	public int getWidth();

	public int getHeight();

	public int getFrameCount();

	/** Paints frame (from 0) at 0,0 in getWidth() x getHeight(). */
	public void paint(Graphics2D g, int frame);

	/** The length of the frame in units of 1/timeScale seconds, e.g. 100 gives hundredths. */
	public int getFrameLength(int frame, int timeScale);

	public int getAudioTrackCount();

	public AudioTrack getAudioTrack(int i);
}
