/*
 * Exports animations and converts movie files through the old QuickTime for Java session API, as
 * one MovieToolkit. Each export, conversion and settings call opens a QTSession, does its work and
 * closes the session in a finally block. An export builds a movie in a temporary file from the
 * animation's video track and each audio track, then passes it with a MovieExporter to the private
 * convertMovie, whose progress callback drives a FeedbackMonitor. Failures come back as a message
 * string, and null means success or a cancel the user already knows about.
 */
package com.obberex.qt;

import com.obberex.FileListener;
import com.obberex.animation.FrameImporter;
import com.obberex.animation.MovieToolkit;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.qtcomponents.MovieExporter;

/** A MovieToolkit built on the old, deprecated QTJava library.
 */
public class QTDeprecatedUtils implements StdQTConstants, MovieToolkit {

	private boolean qt;
	/**
	 * Each instance runs its own probe, so a constructed instance has opened a QuickTime session
	 * successfully at least once.
	 */
	public QTDeprecatedUtils() {
		if(!isAvailable()) {
			throw new RuntimeException("QTDeprecatedUtils: This MovieToolkit could not be constructed.");
		}
	}

	private boolean checked = false;

	/** Tries opening and closing a QTSession.  If that works, QuickTime
	 * is considered available.  The result is computed only once.
	 */
	public boolean isAvailable() {
		// The probe runs on the first call only; later calls return the cached qt even if
		// QuickTime's state changes afterwards.
		if(!checked) {
			checked = true;
			qt = false;
			try {
				QTSession.open();
				qt = true;
			} catch (Throwable t) {
				qt = false;
			} finally {
				// close runs whether or not open succeeded; a failure here is only printed and
				// leaves qt as the open attempt set it.
				try {
					QTSession.close();
				} catch(Throwable t) {
					if(qt) System.out.println("QTDeprecatedUtils: Strangely enough: only the QTSession.close() command produced an error:");
					else System.out.println("QTDeprecatedUtils: Could not open or close a QT Session:");
				}
			}
		}
		return qt;
	}

	String[] readableFileTypes = new String[] {"moov", "mov", "avi", "dvc", "mpg", "mpeg"};

	public String[] getReadableFileTypes() {
		return readableFileTypes;
	}

	String[] fileTypes = new String[] {"mov", "avi", "dvc"};

	public String[] getWriteableFileTypes() {
		return fileTypes;
	}

	public FrameImporter getFrameImporter() {
		return MiscQT.getFrameImporter();
	}

	/**
	 * Returns true only when MiscQT supplied an exporter for the type and settings with the prompt
	 * flag set; any exception is swallowed and yields false, and the exporter is disposed at once.
	 */
	public boolean changeMovieSettings(final String type, final String settings, final Frame host, final Animation animation) {
		boolean success = false;
		try {
			QTSession.open();
			MovieExporter exporter = MiscQT.getMovieExporter(type, settings, true, null);
			success = true;
			exporter.disposeQTObject();
		} catch (Exception e) {
		} finally {
			QTSession.close();
		}
		return success;
	}

	public void captureMovie(Frame frame, int width, int height, FileListener listener) {
		//never implemented
	}

	public String exportMovie(Animation input, FeedbackMonitor monitor, String fileTypeString, String settings, boolean promptSettings, File destFile) {
		try {
			QTSession.open();
			// With no destination, a save dialog named after the animation asks for one;
			// cancelling it cancels the monitor and throws, and the catch below returns null once
			// the monitor reports done.
			if(destFile == null) {
				destFile = MiscIO.saveFileDialog(null, null, input.getName(), fileTypeString);
			}
			if(destFile == null) {
				monitor.cancel();
				throw new UserCancelledException();
			}
			//replace an existing file with an empty one
			try {
				// An existing destination is emptied first; if that fails, its error text is
				// returned and no movie is built.
				if(destFile.exists()) { destFile.delete(); destFile.createNewFile(); }
			} catch(Throwable t) {
				ErrorManager.println(t);
				return t.toString();
			}
			// The movie is assembled in a temporary file and only the exporter writes into
			// destFile; the temporary file is deleted after a successful export.
			File tempFile = FileManager.createTempFile(null, "movie", null, true);
			MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString, settings, promptSettings, null);
			QTFile f = MiscQT.getQTFile(tempFile, true);
			Movie theMovie = Movie.createMovieFile(f, kMoviePlayer, createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);
			QTVideoData.addVideoTrack(theMovie, input, monitor, null);
			for(int a = 0; a<input.getAudioTrackCount(); a++) {
				QTSoundData.addAudioTrackToMovie(input.getAudioTrack(a), theMovie, true, null);
			}
			QTFile dest = MiscQT.getQTFile(destFile, false);
			dest.createNewFile();
			theMovie.setActive(true);
			convertMovie(dest, theMovie, monitor, exporter);
			tempFile.delete();
			return null;
		} catch(Exception ex) {
			if(monitor != null && monitor.isDone()) return null;		// user bailed, they know it
			ex.printStackTrace();
			try {
				// A message that is a bare QuickTime error number is named; any other message is
				// returned as it is.
				int errorNumber = Integer.parseInt(ex.getLocalizedMessage());
				return "A quicktime error occurred: "+QTException.errorCodeToString(errorNumber)+" ("+errorNumber+")";
			} catch(Exception e) {
				return ex.getLocalizedMessage();
			}
		} finally {
			QTSession.close();
		}
	}

	public void shutdown() {
		MiscQT.shutdown();
	}

	/**
	 * Joins the sources end to end: for {a, b, c}, b is appended after a, then c after a+b, with
	 * progress 50 then 100. A null exporter, both given and from MiscQT, leads to flattening
	 * instead, with cancel disabled until the progress callback re-enables it.
	 */
	public String convertMovie(File destFile, File[] sourceFiles, String fileTypeString, String exportSettings, FeedbackMonitor monitor, Object exporterObject, boolean promptSettings) {
		Exception ex = null;
		try {
			monitor.setNote("Preparing:");
			destFile.createNewFile();
			QTSession.open();
			QTFile exportFile = new QTFile(MiscQT.getQTFile(destFile, true));
			Movie theMovie = MiscQT.readMovie(sourceFiles[0]);
			MovieExporter exporter = (MovieExporter)exporterObject;

			if(exporter==null) {
				exporter = MiscQT.getMovieExporter(fileTypeString, exportSettings, promptSettings, null);
			}
			for(int a = 1; a<sourceFiles.length; a++) {
				monitor.setProgress(100*a/(sourceFiles.length-1));
				if(monitor.isDone()) throw new Exception("User cancelled.");
				Movie newMovie = MiscQT.readMovie(sourceFiles[a]);
				newMovie.insertSegment(theMovie, 0, newMovie.getDuration(), theMovie.getDuration());
			}

			if(exporter!=null) {
				convertMovie(exportFile, theMovie, monitor, exporter);
			} else {
				monitor.setNote("Processing:");
				monitor.setProgress(0);
				monitor.cancel.setEnabled(false);
				theMovie.setProgressProc(getMovieProgress(monitor, "Writing:"));
				theMovie.flatten(flattenAddMovieToDataFile, exportFile, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, exportFile.getName());
			}
		} catch(Exception e) {
			// Errors after the monitor is done count as user cancellation and are not reported.
			if(!monitor.isDone()) {
				ex = e;
				ex.printStackTrace();
			}
		} finally {
			QTSession.close();
		}

		if(ex!=null) {
			if(ex instanceof QTException) return ((QTException)ex).errorCodeToString();
			// Other exceptions are reported by simple class name and message, so
			// java.io.IOException becomes "IOException: " plus its message.
			String name = ex.getClass().getName();
			name = name.substring(name.lastIndexOf(".")+1);
			return name+": "+ex.getLocalizedMessage();
		}
		return null;
	}

	/** Returns a progress callback that reports to the monitor and
	 * aborts the operation once the monitor is done.
	 */
	private MovieProgress getMovieProgress(final FeedbackMonitor monitor, final String note) {
		return new MovieProgress() {
			public int execute(Movie m, int msg, int whatOperation, float percentDone) {
				if(monitor!=null && monitor.isDone()) return -27;
				try {
					if(monitor!=null) {
						if(monitor.cancel!=null) monitor.cancel.setEnabled(true);
						if(note==null) monitor.setNote("Converting:");
						else monitor.setNote(note);
						// Scaled by 100, so a percentDone of 0.5 shows as 50.
						monitor.setProgress((int)(percentDone*100));
					}
				} catch(Throwable t) {
					t.printStackTrace();
				}
				return kNoError;
			}
		};
	}
	/** Converts the movie to a different format.
	 */
	void convertMovie(QTFile destFile, Movie theMovie, FeedbackMonitor monitor, MovieExporter exporter) throws Exception {
		MovieProgress mp = getMovieProgress(monitor, null);
		exporter.setProgressProc(mp);
		exporter.toFile(destFile, theMovie, null, 0, theMovie.getDuration());
	}

}
