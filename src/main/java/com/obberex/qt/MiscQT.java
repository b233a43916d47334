package com.obberex.qt;

import com.obberex.animation.FrameImporter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.qtcomponents.MovieExporter;

/** The QuickTime helpers of the older movie toolkits, done by com.t4l.qt.MiscQT. */
public class MiscQT {
	/** None: the older toolkits import no frames (com.t4l.qt.QTFrameImporter does). */
	public static FrameImporter getFrameImporter() {
		// Always null; callers get no frame importer from here.
		return null;
	}

	/** An exporter whose settings are kept in the roaming preferences; disposables may be null. */
	public static MovieExporter getMovieExporter(String type, String settings, boolean showDialog, Vector disposables)
			throws QTException {
		// A null disposables becomes a fresh vector, so whatever the callee adds to it is not
		// visible to the caller. Settings go to the roaming preferences.
		return com.t4l.qt.MiscQT.getMovieExporter(type, settings, showDialog, disposables == null ? new Vector() : disposables,
				PreferenceManager.roaming);
	}

	public static QTFile getQTFile(File f, boolean create) throws IOException {
		// Passes create through unchanged.
		return com.t4l.qt.MiscQT.getQTFile(f, create);
	}

	public static Movie readMovie(File f) throws QTException, IOException {
		return com.t4l.qt.MiscQT.readMovie(f);
	}

	public static void convertMovie(QTFile dest, Movie src, FeedbackMonitor fm, MovieExporter me, String note)
			throws QTException {
		com.t4l.qt.MiscQT.convertMovie(dest, src, fm, me, note);
	}

	public static MovieProgress getMovieProgress(FeedbackMonitor fm, String note) {
		return com.t4l.qt.MiscQT.getMovieProgress(fm, note);
	}

	public static void shutdown() {
		com.t4l.qt.MiscQT.shutdown();
	}
}
