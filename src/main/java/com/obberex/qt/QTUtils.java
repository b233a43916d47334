/*
 * Implements MovieToolkit on QuickTime for Java, leaving exporter creation, movie reading,
 * conversion and progress callbacks to MiscQT. Each export, conversion and settings call runs
 * between QTSession.open and QTSession.close. exportMovie collects the QuickTime objects it
 * creates and disposes them before the session closes. It builds the animation's video and audio
 * tracks in a temporary movie and writes it to the destination with an exporter or by flattening;
 * for MIDI audio it reopens the result and adds those tracks in a second pass. Results are error
 * strings, with null for success or user cancellation.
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
import java.util.Vector;

import javax.swing.JOptionPane;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.qtcomponents.MovieExporter;

public class QTUtils implements StdQTConstants, MovieToolkit {

	/**
	 * Settings value that, with type mov, makes exportMovie flatten the movie itself instead of
	 * using an exporter.
	 */
	public static final String BEST_MOVIE = "BEST MOVIE";

	private boolean qtPresent;
	private boolean checked = false;
	public boolean isAvailable() {
		initialize();
		return qtPresent;
	}

	public QTUtils() {
		if(!isAvailable()) throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
	}

	/**
	 * Probes QuickTime once by opening and closing a session; the public methods call it first,
	 * and it returns at once after the first call.
	 */
	protected void initialize() {
		if(checked) return;
		checked = true;
		qtPresent = false;
		try {
			QTSession.open();
			qtPresent = true;
		} catch(Throwable t) {
			qtPresent = false;
		} finally {
			try { 
				QTSession.close();
			} catch(Throwable t) {
				if(qtPresent) System.out.println("QTUtils: Strangely enough: only the QTSession.close() command produced an error:");
				else System.out.println("QTUtils: Could not open or close a QT Session:");
			}
		}
	}

	public void shutdown() {
		MiscQT.shutdown();
	}

	String[] fileTypes = new String[] {"mov", "avi", "dvc"};
	String[] readableFileTypes = new String[] {"moov", "mov", "avi", "dvc", "mpg", "mpeg", "3gp", "mp4"};

	static QTVideoCapture videoCapture;

	public String[] getReadableFileTypes() {
		initialize();
		return readableFileTypes;
	}

	public String[] getWriteableFileTypes() {
		initialize();
		return fileTypes;
	}

	public FrameImporter getFrameImporter() {
		initialize();
		return MiscQT.getFrameImporter();
	}

	public void captureMovie(Frame frame, int width, int height, FileListener listener) {
		//it was never implemented
	}

	/**
	 * Returns true only when MiscQT supplied an exporter for the type and settings with the prompt
	 * flag set; an exception is logged and yields false.
	 */
	public boolean changeMovieSettings(final String type, final String settings, final Frame host, final Animation animation) {
		boolean success = false;
		Exception error = null;
		try {
			QTSession.open();
			Vector disposables = new Vector();
			MovieExporter exporter = MiscQT.getMovieExporter(type, settings, true, disposables);
			success = true;
			disposables.add(exporter);
		} catch(Exception e) {
			error = e;
		} finally {
			QTSession.close();
		}
		if(error!=null) {
			ErrorManager.println(error);
			return false;
		} else {
			return success;
		}
	}

	public String exportMovie(Animation input, FeedbackMonitor monitor, String fileTypeString, String settings, boolean promptSettings, File destFile) {
		initialize();
		Vector disposables = new Vector();
		File tempFile = null;
		// Lowercased so the exact "mov" comparisons below match any capitalisation.
		fileTypeString = fileTypeString.toLowerCase();
		Exception error = null;
		boolean containsMusicData = false;
		// Any audio track holding "music" data marks the animation as MIDI, which drives both the
		// type check below and the second pass after export.
		for(int a = 0; a<input.getAudioTrackCount(); a++) {
			if(input.getAudioTrack(a).containsDataType("music")) containsMusicData = true;
		}
		if(containsMusicData && !fileTypeString.equalsIgnoreCase("mov")) {
			// Yes switches to mov, No keeps the chosen type, and Cancel throws before any session
			// is opened, so nothing needs closing.
			int choice = JOptionPane.showConfirmDialog(null, "This animation contains MIDI data.  The only file type that \n"+
					"supports this audio format is \"MOV\", would you like to use \"MOV\" \n"+
					"instead of \""+fileTypeString.toUpperCase()+"\"?", "Warning", JOptionPane.YES_NO_CANCEL_OPTION);
			if(choice==JOptionPane.YES_OPTION) {
				fileTypeString = "mov";
				if(destFile!=null) {
					String s = destFile.getAbsolutePath();
					String suffix = MiscIO.getSuffix(s);
					// Without a suffix the path is kept as is and the old file is removed.
					if(suffix==null || suffix.length()==0) {
						destFile.delete();
					} else {
						//replace the suffix with ".mov", picking a name that isn't taken yet
						s = s.substring(0, s.length()-suffix.length()-1);

						// Example: /a/clip.avi becomes /a/clip.mov, or /a/clip 2.mov, /a/clip
						// 3.mov and so on while those names exist.
						File temp = new File(s+".mov");
						int ctr = 2;
						while(temp.exists()) {
							temp = new File(s+" "+(ctr++)+".mov");
						}
						destFile = temp;
					}
				}
			} else if(choice==JOptionPane.CANCEL_OPTION) {
				throw new UserCancelledException();
			}
		}
		try {
			QTSession.open();
			if(destFile == null) {
				destFile = MiscIO.saveFileDialog(null, null, input.getName(), fileTypeString);
			}
			if(destFile == null) {
				monitor.cancel();
				throw new UserCancelledException();
			}
			if(destFile.exists()) { destFile.delete(); }
			MovieExporter exporter = null;
			// An exporter is needed unless the settings are BEST_MOVIE for mov, the one case that
			// flattens the movie further down.
			if(settings==null || !fileTypeString.equals("mov") || !settings.equals(BEST_MOVIE)) {
				exporter = MiscQT.getMovieExporter(fileTypeString, settings, false, disposables);
			}
			tempFile = FileManager.createTempFile(null, "movie", null, true);
			QTFile f = MiscQT.getQTFile(tempFile, true);
			Movie theMovie = Movie.createMovieFile(f, kMoviePlayer, createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);
			QTVideoData.addVideoTrack(theMovie, input, monitor, disposables);
			// Audio is added without progress steps, so the monitor switches to indeterminate mode
			// for it.
			if(monitor!=null) monitor.setNote("Writing Audio...");
			if(monitor!=null) monitor.setIndeterminate(true);
			for(int a = 0; a<input.getAudioTrackCount(); a++) {
				QTSoundData.addAudioTrackToMovie(input.getAudioTrack(a), theMovie, true, null);
			}
			QTFile dest = MiscQT.getQTFile(destFile, false);
			theMovie.setActive(true);
			try {
				// Creating the movie file on dest first turns write problems into readable
				// messages: code -61 is reported as missing permission and -47 as a busy file; any
				// other failure prints the file's details, and every failure is rethrown.
				dest.createMovieFile(kMoviePlayer, createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);
			} catch(Exception e) {
				ErrorManager.println(e);
				if(e instanceof QTException) {
					QTException e1 = (QTException)e;
					if(e1.errorCode() == -61) {
						throw new RuntimeException("An error occurred while trying to write to the file: "+dest+".  I don't have permission to access that file/location.  Please try saving in a different location.");
					}
					if(e1.errorCode() == -47) {
						throw new RuntimeException("An error occurred while trying to write to the file:\n"+dest.getAbsolutePath()+"\nThe file is busy.  If you have this file open in another application, please close it and try to export again.");
					}
				} else {
					System.err.println("** QT encountered the above error when trying to create the file: "+dest+":");
					System.err.println("Exists: "+dest.exists());
					System.err.println("Absolute Path: "+dest.getAbsolutePath());
				}
				throw e;
			}
			if(settings!=null && settings.equals(BEST_MOVIE) && fileTypeString.toLowerCase().equals("mov")) {
				theMovie.flatten(0, dest, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, dest.getName());
			} else {
				MiscQT.convertMovie(dest, theMovie, monitor, exporter, null);
			}
			theMovie.setActive(false);
			// The movie and exporter are queued for disposal only once the export has succeeded.
			disposables.add(theMovie);
			if(exporter!=null) disposables.add(exporter);
			
			// For MIDI in a mov file, the exported file is moved to a temporary path and reopened
			// as a movie. The audio tracks are added again with "music" as the last argument, and
			// the result is flattened back into dest before the temporary copy is deleted.
			if(containsMusicData && fileTypeString.equalsIgnoreCase("mov")) {
				QTFile mutedMovie = new QTFile(dest);
				File muted = FileManager.createTempFile(null, "muted", "mov", true);
				muted.delete();
				mutedMovie.renameTo(muted);
				OpenMovieFile openFile = OpenMovieFile.asRead(MiscQT.getQTFile(muted, true));
				theMovie = Movie.fromFile(openFile);

				for(int a = 0; a<input.getAudioTrackCount(); a++) {
					QTSoundData.addAudioTrackToMovie(input.getAudioTrack(a), theMovie, true, "music");
				}
				dest.createNewFile();
				theMovie.flatten(0, dest, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, dest.getName());

				muted.delete();
				openFile.close();
				disposables.add(openFile);
				disposables.add(theMovie);
			}
		} catch(Exception ex) {
			// A done monitor or a UserCancelledException means the user stopped the export, so
			// null is returned without an error, after the finally block has run.
			if( (monitor==null || !monitor.isDone()) && !(ex instanceof UserCancelledException) ) {
				error = ex;
			} else return null;										// user bailed, they know it
		} finally {
			// Disposal failures are logged and skipped so each remaining object is still disposed.
			for(int a = 0; a<disposables.size(); a++) {
				try {
					((QTObject)disposables.get(a)).disposeQTObject();		
				} catch(QTException e) {
					System.err.println("The following exception occurred while trying to dispose a \""+disposables.get(a).getClass().getName()+"\" object:");
					ErrorManager.println(e);
				}
			}

			//Call QTSession.close() after disposing all of the pieces, never before
			QTSession.close();
		}

		if(error!=null) {
			try {
				// On failure a partly written destination is removed before the message is built.
				if(destFile!=null && destFile.exists()) destFile.delete();
			} catch(Exception e) {
				ErrorManager.println(e);
			}
			ErrorManager.println(error);
			if(error instanceof QTException) {
				QTException e1 = (QTException)error;
				// Code -2009 gets the export-settings message, other QuickTime codes their name
				// and number.
				if(e1.errorCode() == -2009) {
					return "An error occurred while trying to export this movie: the movie somehow conflicted with your export settings.  Please check your export settings, and make sure the \"Audio\" and \"Video\" components are selected.  It is a known bug that sometimes these settings are deactivated during regular export operations.";
				}
				return "A quicktime error occurred: "+QTException.errorCodeToString(e1.errorCode())+" ("+e1.errorCode()+")";
			}
			return error.getLocalizedMessage();
		}
		return null;	
		
	}

	/**
	 * Each later source is appended after the combined movie, with progress at 100*a/(n-1), e.g.
	 * 50 then 100 for three files; one file skips the loop. Each appended movie is disposed once
	 * inserted and the joined movie after writing. A null exporter, both given and from MiscQT,
	 * leads to flattening instead.
	 */
	public String convertMovie(File destFile, File[] sourceFiles, String fileTypeString, String exportSettings, FeedbackMonitor monitor, Object exporterObject, boolean promptSettings) {
		initialize();
		Exception ex = null;
		fileTypeString = fileTypeString.toLowerCase();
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
				newMovie.disposeQTObject();
			}

			if(exporter!=null) {
				MiscQT.convertMovie(exportFile, theMovie, monitor, exporter, null);
			} else {
				monitor.setNote("Processing:");
				monitor.setProgress(0);
				// Cancel is disabled for the flatten; the progress callback built by MiscQT under
				// the "Writing:" note is what can enable it again.
				monitor.cancel.setEnabled(false);
				theMovie.setProgressProc(MiscQT.getMovieProgress(monitor, "Writing:"));
				theMovie.flatten(flattenAddMovieToDataFile, exportFile, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, exportFile.getName());
			}
			theMovie.disposeQTObject();
		} catch(Exception e) {
			if(!monitor.isDone()) {
				ex = e;
				ex.printStackTrace();
			}
		} finally {
			QTSession.close();
		}

		if(ex!=null) {
			if(ex instanceof QTException) return ((QTException)ex).errorCodeToString();
			String name = ex.getClass().getName();
			name = name.substring(name.lastIndexOf(".")+1);
			return name+": "+ex.getLocalizedMessage();
		}
		return null;
	}

}
