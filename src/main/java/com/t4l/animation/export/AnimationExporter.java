package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

/** Writes an Animation to files of some movie types, with settings kept in the preferences. */
public interface AnimationExporter {
	/** The types (file suffixes) this exporter writes. */
	public String[] getMovieTypes();

	/**
	 * Whether editMovieType has settings to show for this type.
	 */
	public boolean isMovieTypeEditable(String type);

	/** Shows the settings of the type; true if they changed. */
	public boolean editMovieType(String type, JFrame parent, Animation a, PreferenceManager prefs);

	/** Writes the animation to dest with the settings of settingsId (null: the default ones); returns the file written. */
	public File exportMovie(Animation a, String settingsId, FeedbackMonitor fm, File dest, PreferenceManager prefs);

	/** {settings text, audio text, Dimension of the output or null}. */
	public Object[] getMovieTypeDescription(String type, PreferenceManager prefs);
}
