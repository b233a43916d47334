package com.t4l.qt;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.qtcomponents.MovieExporter;

/** QuickTime helpers shared by the movie and audio toolkits. */
public class MiscQT {
	/** Movie types and the four-char codes of their exporters. */
	static final String[] EXPORTERS = { "mov", "MooV", "avi", "VfW ", "dvc", "dvc!", "mpg4", "mpg4", "3gpp", "3gpp" };

	/** The file for QuickTime; with create, an empty file is made if there is none yet. */
	public static QTFile getQTFile(File f, boolean create) throws IOException {
		// An existing file is left as it is.
		if (create && !f.exists())
			f.createNewFile();
		return new QTFile(f);
	}

	public static Movie readMovie(File f) throws QTException, IOException {
		return Movie.fromFile(OpenMovieFile.asRead(getQTFile(f, false)));
	}

	/**
	 * An exporter of the type ("mov", "avi", "dvc", "mpg4" or "3gpp", any case). Its settings are kept
	 * as a String in prefs under settingsName, or "qtexporter."+type when that is null; asking for
	 * the dialog stores the settings chosen (this QuickTime has no settings dialog, so they are the
	 * type's own). The exporter is added to disposables.
	 */
	public static MovieExporter getMovieExporter(String type, String settingsName, boolean showDialog, Vector disposables,
			PreferenceManager prefs) throws QTException {
		// EXPORTERS holds pairs: a type at each even index, its four-char code after it (hence the
		// space in "VfW "). The step of 2 keeps them aligned.
		for (int i = 0; i < EXPORTERS.length; i += 2) {
			if (EXPORTERS[i].equalsIgnoreCase(type)) {
				MovieExporter me = new MovieExporter(quicktime.util.QTUtils.toOSType(EXPORTERS[i + 1]));
				// Added before the settings are read, so the caller can dispose it even if storing
				// them fails.
				disposables.add(me);
				if (showDialog)
					prefs.setString(settingsName != null ? settingsName : "qtexporter." + type,
							new String(me.getExportSettingsFromAtomContainer().getBytes()));
				return me;
			}
		}
		// An unknown type throws, and nothing is added to disposables.
		throw new StdQTException(-50);
	}

	/** Reports to fm (if any) and aborts (-27) once fm is done; note, if not null, is shown. */
	public static MovieProgress getMovieProgress(final FeedbackMonitor fm, final String note) {
		return new MovieProgress() {
			public int execute(Movie m, int msg, int whatOperation, float percentDone) {
				// With no monitor, the export just runs on.
				if (fm == null)
					return 0;
				// Returning -27 ends the export once fm reports it is done.
				if (fm.isDone())
					return -27;
				if (note != null)
					fm.setNote(note);
				fm.setIndeterminate(false);
				// Scaled by 100, so 0.42 becomes 42.
				fm.setProgress((int) (percentDone * 100));
				return 0;
			}
		};
	}

	/** Exports the whole movie to dest, reporting progress to fm. */
	public static void convertMovie(QTFile dest, Movie src, FeedbackMonitor fm, MovieExporter me, String note)
			throws QTException {
		me.setProgressProc(getMovieProgress(fm, note));
		// The whole movie, from time 0 to its duration.
		me.toFile(dest, src, null, 0, src.getDuration());
	}

	public static void shutdown() {
		QTSession.close();
	}
}
