/*
 * Implements the movie toolkit on QuickTime for Java. It reports which file extensions can be read
 * and written, builds frame importers for readable files, and exports an Animation's frames and
 * audio tracks to a movie file through an exporter chosen by file type and saved settings. Export
 * settings live in a PreferenceManager: changeMovieSettings compares the stored entry before and
 * after the exporter is fetched, and getDescription exports a bundled sample movie with those
 * settings and then reads back its codecs, audio format and size. supportsWMV, changeMovieSettings
 * and exportMovie each bracket their QuickTime work with QTSession.open and close, and
 * getDescription and exportMovie dispose the QuickTime objects they collect in a Vector inside
 * finally blocks.
 */
package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;

/**
 * Implements StdQTConstants so kMoviePlayer and the createMovieFile flags can be used without
 * qualification.
 */
public class QTUtils implements StdQTConstants, MovieToolkit {
  /**
   * Localized texts for the MIDI warning, progress notes and error messages are fetched from this
   * by key.
   */
  public static final Strings strings = new Strings("com/t4l/qt/QTPackage");

  /**
   * Refuses to build an instance when QTMiddleMan reports that QuickTime for Java is not working,
   * so callers never hold an unusable toolkit.
   */
  public QTUtils() {
    if (!QTMiddleMan.isQTJavaWorking())
      throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
  }

  public void shutdown() {
    MiscQT.shutdown();
  }

  /**
   * Settings name that, together with the mov type, makes exportMovie skip the exporter and
   * flatten the assembled movie straight into the output file.
   */
  public static final String BEST_MOVIE = "BEST MOVIE";
  /**
   * Returned as is by getWriteableFileTypes, so callers share this array.
   */
  String writableFileTypes[] = { "mov", "avi", "dvc", "mpg4" };
  /**
   * Built once per instance while it is constructed; on a Mac the first build may open a QuickTime
   * session to probe for WMV support.
   */
  String readableFileTypes[] = createReadableTypes();

  /**
   * Adds the fixed list of extensions, then appends "wmv" last, and only when the WMV probe
   * succeeds.
   */
  private String[] createReadableTypes() {
    Vector types = new Vector();
    types.add("moov");
    types.add("mov");
    types.add("avi");
    types.add("dvc");
    types.add("mpg");
    types.add("mpg4");
    types.add("mpeg");
    types.add("3gp");
    types.add("mp4");
    if (supportsWMV())
      types.add("wmv");
    return (String[]) types.toArray(new String[types.size()]);
  }

  /**
   * Static cache shared by all instances: once checkedWMV is set, later calls return the stored
   * answer, even when the first probe failed.
   */
  private static boolean checkedWMV = false;
  private static boolean supportsWMV = false;

  /**
   * Returns false on non-Mac systems without probing or caching. Otherwise it copies the bundled
   * tiny_test.wmv to a temp file and reports true only if MiscQT.readMovie opens that file; any
   * Throwable gives false.
   */
  private boolean supportsWMV() {
    if (!OSTricks.usingMac)
      return false;
    if (checkedWMV)
      return supportsWMV;
    try {
      QTSession.open();
      File wmvFile = FileManager.createTempFile(null, null, "wmv", true);
      // Try to open a tiny bundled WMV file to see if a WMV decoder is installed
      URL url = QTUtils.class.getResource("tiny_test.wmv");
      InputStream is = url.openStream();
      FileOutputStream fos = new FileOutputStream(wmvFile);
      // With no monitor and a length of -1, a stall or read error ends the copy silently, so the
      // readMovie call below decides the result.
      readInputStream(fos, is, null, -1L);
      fos.close();
      is.close();
      // The movie is disposed at once, because only whether it could be read matters.
      MiscQT.readMovie(wmvFile).disposeQTObject();
      supportsWMV = true;
    } catch (Throwable t) {
      System.err.println("WMV files cannot be read.  (Flip4Mac does not"
			 + " appear to be installed.)");
      supportsWMV = false;
    } finally {
      QTSession.close();
      checkedWMV = true;
    }
    return supportsWMV;
  }

  /**
   * Stall limit in milliseconds; it is measured from the last successful read, not from the start
   * of the copy.
   */
  public static int TIME_THRESHOLD = 7500;
  /**
   * Sample movie shared by every instance. getDescription creates it lazily on its first call, and
   * getDescription's finally block never disposes it.
   */
  static File sampleFile;
  static Movie sampleMovie;

  /**
   * Copies in to out 1 KB at a time, updating fm when given. A stall past TIME_THRESHOLD closes both
   * streams, cancels fm and returns without an exception; any other Exception, including a user
   * cancel, is swallowed after closing the streams.
   */
  private static void readInputStream
      (OutputStream out, InputStream in, FeedbackMonitor fm, long expectedLength)
      throws IOException {
    try {
      byte buf[] = new byte[1024];
      int len = 0;
      long totalLength = 0L;
      long timeStart = System.currentTimeMillis();
      if (fm != null)
	fm.setNote(Messages.getString("IO.DownloadingFileMessage"));
      while (len != -1) {
	// The check runs before each read, so a read that blocks is not cut short; the limit only
	// triggers after a read returns.
	if (System.currentTimeMillis() - timeStart > TIME_THRESHOLD) {
	  System.err.println(("MiscIO: A file took over "
			      + (System.currentTimeMillis() - timeStart)
			      + " ms to load.  "
			      + "I was told to stop waiting at "
			      + TIME_THRESHOLD
			      + " ms.  Download aborted."));
	  if (out != null)
	    out.close();
	  if (in != null)
	    in.close();
	  if (fm != null)
	    fm.cancel();
	  return;
	}
	len = in.read(buf);
	if (len != -1) {
	  out.write(buf, 0, len);
	  // Resetting the clock on every chunk makes the limit apply to gaps between reads.
	  timeStart = System.currentTimeMillis();
	  totalLength += len;
	}
	if (fm != null) {
	  if (expectedLength > 0L) {
	    fm.setIndeterminate(false);
	    // Example: 3072 bytes read of an expected 5000 shows "3 / 5 KB" ((5000+1023)/1024 = 5) and
	    // progress 61 (307200/5000).
	    fm.getProgressBar().setString(totalLength / 1024L + " / " + (expectedLength + 1023L) / 1024L + " KB");
	    fm.setProgress((int) (totalLength * 100L / expectedLength));
	  } else
	    fm.setIndeterminate(true);
	  // Both a finished monitor and a cancelled one end the copy through UserCancelledException,
	  // which the catch below turns into closing the streams.
	  if (fm.isDone())
	    throw new UserCancelledException();
	  if (fm.isCancelled())
	    throw new UserCancelledException();
	}
      }
      // Reached only at end of stream; on this path the streams stay open, and the caller closes
      // them.
      if (fm != null)
	fm.finish();
    } catch (Exception e) {
      if (in != null)
	in.close();
      if (out != null)
	out.close();
    }
  }

  public String[] getReadableFileTypes() {
    return readableFileTypes;
  }

  public String[] getWriteableFileTypes() {
    return writableFileTypes;
  }

  /**
   * Returns null when the file's type matches no readable extension, or when QTFrameImporter
   * cannot be built (the error is logged). Only the allowed extensions are lowercased here, not
   * fileType.
   */
  public FrameImporter getFrameImporter(File videoFile) {
    String fileType = MiscIO.getFileType(videoFile, true);
    String allowedTypes[] = getReadableFileTypes();
    boolean match = false;
    for (int i = 0; i < allowedTypes.length; i++) {
      if (allowedTypes[i].toLowerCase().equals(fileType))
	match = true;
    }
    if (!match)
      return null;
    try {
      return new QTFrameImporter(videoFile);
    } catch (Exception e) {
      ErrorManager.println(e);
      return null;
    }
  }

  /**
   * Fetches the exporter with false as the flag argument and turns its settings atom bytes into a
   * String with the platform charset; any exception gives null.
   */
  public String getAtomData(String fileType, String whichSettings,
			    PreferenceManager prefs) {
    Vector disposables = new Vector();
    try {
      MovieExporter
	  me = (MiscQT.getMovieExporter
		(fileType, whichSettings, false, disposables, prefs));
      return new String(me.getExportSettingsFromAtomContainer().getBytes());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Returns true only when the stored settings string differs after MiscQT.getMovieExporter is
   * called with true. Example: null before and a value after gives true, and null both times gives
   * false. On an exception it returns false and logs the error after the session is closed.
   */
  public boolean changeMovieSettings(String fileType,
				     String settingsPrefsName, Frame frame,
				     Animation animationSource,
				     PreferenceManager prefs) {
    boolean changedSettings = false;
    Exception ex = null;
    try {
      QTSession.open();
      Vector disposables = new Vector();
      // Without a settings name the key is "qtexporter." plus the type, e.g. "qtexporter.avi".
      String prefsKey = "qtexporter." + fileType;
      if (settingsPrefsName != null)
	prefsKey = settingsPrefsName;
      String beforeExport = prefs.getString(prefsKey, null);
      MovieExporter
	  me = (MiscQT.getMovieExporter
		(fileType, settingsPrefsName, true, disposables, prefs));
      String afterExport = prefs.getString(prefsKey, null);
      if (beforeExport == null && afterExport == null)
	changedSettings = false;
      else if (beforeExport == null || afterExport == null)
	changedSettings = true;
      else
	changedSettings = !beforeExport.equals(afterExport);
      disposables.add(me);
    } catch (Exception e) {
      ex = e;
    } finally {
      QTSession.close();
    }
    if (ex != null)
      ErrorManager.println(ex);
    return changedSettings;
  }

  /**
   * Returns {video description, audio description, Dimension or null}. Both descriptions start as
   * "Unknown" and keep that value if the export fails. Every call exports the shared sample into a
   * fresh temp file.
   */
  public Object[] getDescription(String fileType, String desiredSettings,
				 PreferenceManager prefs) {
    String settingsString[] = { "Unknown", "Unknown" };
    Object retVal[] = new Object[3];
    retVal[0] = settingsString[0];
    retVal[1] = settingsString[1];
    Vector disposables = new Vector();
    try {
      if (sampleFile == null) {
	sampleFile = FileManager.createTempFile(null, "sample", "MOV", false);
	InputStream is = QTUtils.class.getResource("tiny_test.MOV").openStream();
	MiscIO.readFileFromInputStream(sampleFile, is, -1L, "MOV");
	is.close();
	sampleMovie = MiscQT.readMovie(sampleFile);
      }
      String ext = fileType;
      // On Windows only the temp file's extension changes (MPG4 to MP4, DVC to DV); the exporter
      // still receives fileType.
      if (ext.equalsIgnoreCase("MPG4") && OSTricks.usingWindows)
	ext = "MP4";
      else if (ext.equalsIgnoreCase("DVC") && OSTricks.usingWindows)
	ext = "DV";
      File testFile = FileManager.createTempFile(null, "sample", ext, false);
      // Export the sample movie with these settings and inspect the result
      synchronized (sampleMovie) {
	MovieExporter me
	    = (MiscQT.getMovieExporter(fileType, desiredSettings,
				       false, disposables, prefs));
	MiscQT.convertMovie(MiscQT.getQTFile(testFile, true), sampleMovie,
			    null, me, "");
      }
      Movie result = MiscQT.readMovie(testFile);
      Dimension d = new Dimension(result.getBounds().getWidth(),
				  result.getBounds().getHeight());
      // retVal[2] gets the size only when the width differs from 81 and the height differs from
      // 57; otherwise it stays null.
      if (d.width != 81 && d.height != 57)
	retVal[2] = d;
      getDescription(result, settingsString);
      retVal[0] = settingsString[0];
      retVal[1] = settingsString[1];
      disposables.add(result);
    } catch (Exception e) {
      ErrorManager.println(e);
    } finally {
      // Errors while disposing are ignored. The sample movie is not in this list, so later calls
      // can reuse it.
      for (int i = 0; i < disposables.size(); i++) {
	try {
	  ((QTObject) disposables.get(i)).disposeQTObject();
	} catch (Exception e) {
	}
      }
    }
    return retVal;
  }

  /**
   * Walks tracks 1 to getTrackCount (QuickTime numbers tracks from 1). Video info goes into slot 0
   * and audio info into slot 1, and a later track overwrites an earlier one.
   */
  private void getDescription(Movie movie, String whatToReturn[])
      throws QTException {
    boolean foundAudio = false;
    for (int i = 1; i <= movie.getTrackCount(); i++) {
      Track currentTrack = movie.getTrack(i);
      Media media = currentTrack.getMedia();
      int type = media.getHandlerDescription().subType;
      // 'vide'
      if (type == 1986618469) {
	VideoMedia vm = (VideoMedia) media;
	int count = vm.getSampleDescriptionCount();
	// When a description has no name, its codec type name is looked up in the installed codec
	// list; the last matching entry wins.
	for (int j = 1; j <= count; j++) {
	  String description = vm.getImageDescription(j).getName();
	  if (description == null || description.equals("")) {
	    int c = vm.getImageDescription(1).getCType();
	    CodecNameList cnl = new CodecNameList(1);
	    int max = cnl.getCount();
	    for (int k = 0; k < max; k++) {
	      CodecName cName = cnl.getNth(k);
	      if (cName.getCType() == c)
		description = cName.getTypeName();
	    }
	  }
	  if (description != null && !description.equals(""))
	    whatToReturn[0] = description;
	}
      } else if (type == 1297106247) // 'MPEG'
	whatToReturn[0] = "MPEG Video Data";
      else if (type == 1836413801) { // 'musi'
	whatToReturn[1] = "MIDI Music Data";
	foundAudio = true;
      } else if (type == 1936684398) { // 'soun'
	foundAudio = true;
	SoundMedia sm = (SoundMedia) media;
	int count = sm.getSampleDescriptionCount();
	for (int j = 1; j <= count; j++) {
	  SoundDescription sd = sm.getSoundDescription(j);
	  // Example: two channels at 44100 Hz give the QTSoundInfo text followed by ", Stereo, 44.1
	  // kHz". With several sound descriptions, the last one is kept.
	  whatToReturn[1] = QTSoundInfo.describe(sd) + ", ";
	  if (sd.getNumberOfChannels() == 1)
	    whatToReturn[1] += "Mono, ";
	  else if (sd.getNumberOfChannels() == 2)
	    whatToReturn[1] += "Stereo, ";
	  else
	    whatToReturn[1] += sd.getNumberOfChannels() + " Channels, ";
	  float sampleRate = sd.getSampleRate() / 1000.0F;
	  whatToReturn[1] += sampleRate + " kHz";
	}
      }
      // Checked separately from the handler subtype: the m1v and m2s media types overwrite slot 0,
      // and any other generic type is only printed to stderr.
      if (media instanceof GenericMedia) {
	GenericMedia gm = (GenericMedia) media;
	int mediaType = gm.getMediaType();
	if (mediaType == quicktime.util.QTUtils.toOSType("m1v"))
	  whatToReturn[0] = "MPEG-1 Video";
	else if (mediaType == quicktime.util.QTUtils.toOSType("m2s"))
	  whatToReturn[0] = "MPEG-2 Video";
	else
	  System.err.println("Unrecognized Type: \"" + quicktime.util.QTUtils.fromOSType(mediaType) + "\"");
      }
    }
    // Slot 1 becomes "None" when no sound or music track was found.
    if (!foundAudio)
      whatToReturn[1] = "None";
  }

  /**
   * Builds a temp movie from the animation's video and audio tracks, then writes it to outputFile
   * by flattening or through the exporter, and adds music tracks again for MOV output. A user
   * cancel is not treated as an error: the target is deleted and outputFile is still returned,
   * which is null when the save dialog was dismissed. Other errors delete the output and surface
   * as a RuntimeException with a localized message.
   */
  public File exportMovie
      (Animation animationSource, FeedbackMonitor fm, String fileType,
       String settingsPrefsName, boolean spawnDialog, File outputFile,
       PreferenceManager prefs) {
    Vector disposables = new Vector();
    MovieExporter me = null;
    QTFile tempTarget = null;
    Exception ex = null;
    fileType = fileType.toLowerCase();
    boolean containsMIDI = false;
    // The MIDI warning applies when any audio track contains "music" data.
    for (int i = 0; i < animationSource.getAudioTrackCount(); i++) {
      if (animationSource.getAudioTrack(i).containsDataType("music"))
	containsMIDI = true;
    }
    // Asked only for non-MOV types. Answer 2 switches to MOV, answer 0 cancels, and any other
    // answer keeps the chosen type.
    if (containsMIDI && !fileType.equalsIgnoreCase("mov")) {
      Frame frame = null;
      if (fm != null && fm.getParent() instanceof Frame)
	frame = (Frame) fm.getParent();
      int result
	  = (MessageDialog.showQuestionDialog
	     (frame,
	      strings.get("QTUtils.MIDIMessage", fileType.toUpperCase()),
	      1, strings.get("QTUtils.Warning")));
      // Choosing MOV swaps the extension, e.g. "clip.avi" becomes "clip.mov", then "clip 2.mov",
      // "clip 3.mov" while names are taken. With no file yet, the save dialog below asks for a MOV.
      if (result == 2 && outputFile == null)
	fileType = "mov";
      else if (result == 2) {
	fileType = "mov";
	String outputPath = outputFile.getAbsolutePath();
	String suffix = MiscIO.getSuffix(outputPath);
	// With no suffix, the existing file is deleted and its path is kept, now written as MOV.
	if (suffix == null || suffix.length() == 0)
	  outputFile.delete();
	else {
	  // Strips "." plus the suffix, e.g. "/x/clip.avi" becomes "/x/clip".
	  outputPath = outputPath.substring
			       (0,(outputPath.length()
				   - suffix.length() - 1));
	  File f = new File(outputPath + ".mov");
	  for (int i = 2; f.exists(); i++)
	    f = new File(outputPath + " " + i + ".mov");
	  outputFile = f;
	}
      } else if (result == 0) {
	// Without a monitor, the cancel escapes to the caller, because this throw happens before the
	// try block.
	if (fm == null)
	  throw new UserCancelledException();
	fm.cancel();
      }
    }
    try {
      QTSession.open();
      if (outputFile == null)
	outputFile = MiscIO.saveFileDialog(null, null,
					   animationSource.getName(),
					   fileType);
      if (outputFile == null) {
	if (fm != null)
	  fm.cancel();
	throw new UserCancelledException();
      }
      if (outputFile.exists())
	outputFile.delete();
      me = null;
      // BEST_MOVIE with MOV leaves me null, which selects the flatten branch below.
      if (settingsPrefsName != null
	  && (fileType.equals("mov") && settingsPrefsName.equals(BEST_MOVIE)))
	me = null;
      else
	me = MiscQT.getMovieExporter(fileType, settingsPrefsName,
				     false, disposables, prefs);
      File videoTempFile = FileManager.createTempFile(null, "movie", null,
						      true);
      QTFile tempFile = MiscQT.getQTFile(videoTempFile, true);
      // The temp movie holds the assembled tracks; createMovieFileDeleteCurFile replaces any file
      // already there.
      Movie m = Movie.createMovieFile(tempFile, kMoviePlayer, createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);
      QTVideoData.addVideoTrack(m, animationSource, fm, disposables);
      if (fm != null)
	fm.setNote(strings.get("QTUtils.StepMessageAudio"));
      if (fm != null)
	fm.setIndeterminate(true);
      for (int i = 0; i < animationSource.getAudioTrackCount(); i++)
	QTSoundData.addAudioTrackToMovie
	    (animationSource.getAudioTrack(i), m, true, null);
      tempTarget = MiscQT.getQTFile(outputFile, false);
      m.setActive(true);
      try {
	// The target is created before export so that write failures show up early. Per the messages,
	// code -61 means no permission and -47 means the file is busy; other failures are rethrown as
	// they are after diagnostics are printed.
	tempTarget.createMovieFile(kMoviePlayer, createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);
      } catch (Exception e) {
	ErrorManager.println(e);
	if (e instanceof QTException) {
	  QTException qte = (QTException) e;
	  if (qte.errorCode() == -61)
	    throw new RuntimeException("An error occurred while trying to write to the file: " + tempTarget
				       + ".  I don't have permission to access that file/location.  Please try saving in a different location.");
	  if (qte.errorCode() == -47)
	    throw new RuntimeException("An error occurred while trying to write to the file:\n" + tempTarget.getAbsolutePath()
				       + "\nThe file is busy.  If you have this file open in another application, please close it and try to export again.");
	} else {
	  System.err.println("** QT encountered the above error when trying to create the file: " + tempTarget + ":");
	  System.err.println("Exists: " + tempTarget.exists());
	  System.err.println("Absolute Path: " + tempTarget.getAbsolutePath());
	}
	throw e;
      }
      if (settingsPrefsName != null && settingsPrefsName.equals(BEST_MOVIE)
	  && fileType.toLowerCase().equals("mov"))
	m.flatten(0, tempTarget, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1,
		  tempTarget.getName());
      else {
	MiscQT.convertMovie(tempTarget, m, fm, me, null);
	// convertMovie gets the monitor, so a cancel made during conversion is turned into
	// UserCancelledException here.
	if (fm != null && fm.isCancelled())
	  throw new UserCancelledException();
      }
      m.setActive(false);
      disposables.add(m);
      if (me != null)
	disposables.add(me);
      // Re-add the MIDI tracks to the exported movie
      if (containsMIDI && fileType.equalsIgnoreCase("mov")) {
	// The exported file is moved aside to a temp file, opened, given the music tracks, and
	// flattened back to the target path; the temp copy is then deleted.
	QTFile exportedFile = new QTFile(tempTarget);
	File muted = FileManager.createTempFile(null, "muted", "mov", true);
	// Deleting the fresh temp file frees its name so renameTo can move the export there.
	muted.delete();
	exportedFile.renameTo(muted);
	OpenMovieFile omf
	    = OpenMovieFile.asRead(MiscQT.getQTFile(muted, true));
	m = Movie.fromFile(omf);
	for (int i = 0; i < animationSource.getAudioTrackCount(); i++)
	  QTSoundData.addAudioTrackToMovie
	      (animationSource.getAudioTrack(i), m, true, "music");
	tempTarget.createNewFile();
	m.flatten(0, tempTarget, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1,
		  tempTarget.getName());
	muted.delete();
	omf.close();
	disposables.add(omf);
	disposables.add(m);
      }
    } catch (Exception e) {
      // Errors are recorded only when there is no monitor or it is not done, and user cancels are
      // never recorded. Deleting the target may fail, for example when tempTarget is still null,
      // and that failure is ignored.
      if (fm == null || !fm.isDone()) {
	if (!(e instanceof UserCancelledException))
	  ex = e;
      }
      try {
	tempTarget.delete();
      } catch (Exception e2) {
      }
    } finally {
      // A failed disposal is logged and the loop continues; the session is closed only after every
      // object has been tried.
      for (int i = 0; i < disposables.size(); i++) {
	try {
	  ((QTObject) disposables.get(i)).disposeQTObject();
	} catch (QTException qte) {
	  System.err.println("The following exception occurred while trying to dispose a \""
			     + disposables.get(i).getClass().getName() + "\" object:");
	  ErrorManager.println(qte);
	}
      }
      QTSession.close();
    }
    if (ex != null) {
      try {
	if (outputFile != null && outputFile.exists())
	  outputFile.delete();
      } catch (Exception e) {
	ErrorManager.println(e);
      }
      ErrorManager.println(ex);
      String message = ex.getLocalizedMessage();
      // Error code -2009 gets its own localized text; other QuickTime codes are formatted with
      // their name and number.
      if (ex instanceof QTException) {
	QTException qte = (QTException) ex;
	if (qte.errorCode() == -2009)
	  message = strings.get("QTUtils.Error2009");
	else
	  message = (strings.get
		     ("QTUtils.Error",
		      QTException.errorCodeToString(qte.errorCode()),
		      qte.errorCode()));
      }
      throw new RuntimeException(message);
    }
    return outputFile;
  }
}
