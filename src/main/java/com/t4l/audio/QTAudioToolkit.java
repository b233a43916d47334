/*
 * Plays, trims and records audio through a QuickTime session, keeping one hidden MovieController
 * per AudioEntry in a shared table that getMovieController fills on demand. An entry whose
 * controller cannot be built is added to qtNonCompliantEntries, and getMovieController returns
 * null for it from then on. play waits for the entry's scheduled start and then calls playClip.
 * playClip confines the controller to an interval, seeks, starts playback and may start a watcher
 * thread that reports progress and restarts loops. stop writes a per-file timestamp to
 * stopLastTable, which waiting plays and watcher threads compare against their own start time so
 * they can give up. deleteClip rewrites the entry into a new temporary movie file and drops its
 * cached controller.
 */
package com.t4l.audio;

import com.t4l.audio.resources.Messages;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

/**
 * This class allows the use of QuickTime to manipulate audio.
 *
 */
public class QTAudioToolkit implements AudioToolkit, StdQTConstants {

  /**
   * Maps each AudioEntry to its cached MovieController; getMovieController adds entries,
   * deleteClip removes one and shutdown removes them all.
   */
  static Hashtable controllers = new Hashtable();
  
  /**
   * Entries whose controller could not be built; nothing in this class removes them.
   */
  static Vector   qtNonCompliantEntries = new Vector();

  public static boolean usingMac = (System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1);

  /**Create the audio toolkit.*/
  public QTAudioToolkit() throws QTException {
      // The QuickTime session must be open before any movie call, so a failure here makes
      // construction throw.
      open();
  }

  public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception {
    
    Throwable error = null;

    File newFile = null;
    try {
      Movie movie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(audio.getFile(), true)));
      MovieController controller = new MovieController(movie);

      if (!controller.isEditingEnabled()) {
        controller.enableEditing(true);
      }
      // Seconds are converted to ticks of this scale, rounding to nearest; e.g. scale 600 and
      // start 1.25 s give 750.5, truncated to 750.
      int timeScale = controller.getMovie().getTimeScale();

      long qtStartTime = (long) ((startTime) * timeScale + 0.5); 
      long qtDuration = (long) ((duration) * timeScale + 0.5);

      controller.setSelectionBegin(new TimeRecord(timeScale, qtStartTime));
      // The cleared length is clipped to what remains after the start; e.g. a 1000-tick movie,
      // start 750 and duration 600 clear only 250 ticks.
      controller.setSelectionDuration(new TimeRecord(timeScale, Math.min(controller.getMovie().getDuration()-qtStartTime, qtDuration)));
      controller.clear();
      
      newFile = FileManager.createTempFile(null, "audio", "mov", true);
      QTFile qtFile = MiscQT.getQTFile(newFile, true);
      // Flattening writes the edited movie into the new temporary file;
      // createMovieFileDeleteCurFile replaces anything already at that path.
      movie.flatten(0, qtFile, kMoviePlayer, -1, createMovieFileDeleteCurFile, -1, audio.getName());
      
      audio.setFile(newFile);
      // A cached controller still holds the old movie, so the next use opens the new file.
      controllers.remove(audio);
      
    } catch (Throwable e) {
      error = e;
    }

    if (error != null && error instanceof Exception)
      throw (Exception)error;

    return true;
  }

  /**
   * Removes and deactivates every cached controller while the session is up, ignoring failures per
   * controller, then shuts MiscQT down in every case.
   */
  public void shutdown() {
    
    if (QTSession.isInitialized()) {
      Enumeration e = controllers.keys();
      while(e.hasMoreElements()) {
        Object key = e.nextElement();
        MovieController mc = (MovieController) controllers.remove(key);
        try { mc.deactivate(); } catch (Exception e2) {}
      }
    }
    MiscQT.shutdown();
    
  }

  
  /**
   * Milliseconds the watcher thread sleeps between polls of the controller.
   */
  long delay = 50;

  /**Play the audio clip.*/
  public boolean playClip(AudioEntry audio, final long systemStartingTime0, double startTime0, double intervalStart0, double intervalStop0, float rate, final ChangeListener listener) throws Exception {
    
    Throwable error = null;

    try {

      // One-element array so the anonymous watcher can read it; notifications are needed exactly
      // when a listener was given.
      final boolean[] intermediateNotificationsNeeded = { listener!=null };
      // Only a looping entry played without a listener counts as actual looping; then the interval
      // is forced to start at 0.
      final boolean   actualLooping = (intermediateNotificationsNeeded[0] == false && audio.isLooping());
      if (audio.isLooping())
        intervalStop0 = Math.min(audio.getNaturalDuration(), intervalStop0);

      if (actualLooping) intervalStart0 = 0;

      final double intervalStart = intervalStart0;
      // The stop is also capped at duration times rate; e.g. duration 4 s at rate 1.5 caps it at
      // 6.
      final double intervalStop  = Math.min(intervalStop0, audio.getDuration()*audio.getRate());
      
      // Wraps a start time past the interval end back into it by whole interval lengths; e.g.
      // start 7, interval 0 to 3 gives 4, then 1. An empty or reversed interval is not wrapped.
      for(;startTime0>intervalStop && intervalStop>intervalStart;startTime0-=intervalStop-intervalStart) {
        ;
      }
      final double startTime = startTime0;

      final long   calledAtTime = System.currentTimeMillis();

      // A negative starting time means playback is timed from this call.
      final long systemStartingTime = (systemStartingTime0<0?calledAtTime:systemStartingTime0);

      final long[] startedSystemTime = new long[] { systemStartingTime };
      final long[] estimatedFinishTime = new long[] { (long)(systemStartingTime + 1000 * audio.getDuration() + 0.5) };

      if (!actualLooping)
        estimatedFinishTime[0] = (long)(systemStartingTime + 1000 * (audio.getNaturalDuration() - startTime) + 0.5);

      // No controller means QuickTime cannot handle the entry, so nothing plays.
      final MovieController controller = getMovieController(audio);
      if (controller == null) return false;

      if (!controller.isEditingEnabled()) {
        controller.enableEditing(true);
      }
      // Playing the selection confines playback to the interval set just below.
      controller.setPlaySelection(true);
      final int timeScale = controller.getMovie().getTimeScale();

      long qtIntervalStart = (long) ((intervalStart) * timeScale + 0.5); 
      long qtIntervalStop  = (long) ((intervalStop ) * timeScale + 0.5);
      long qtStartTime  = (long) (startTime * timeScale + 0.5);

      controller.setSelectionBegin(new TimeRecord(timeScale, qtIntervalStart));
      // The selection length is clipped to the ticks left after the interval start, so it never
      // runs past the movie's end.
      long selectionDuration = 
        Math.min(
          controller.getMovie().getDuration() - qtIntervalStart,
          qtIntervalStop - qtIntervalStart
         );
      controller.setSelectionDuration(new TimeRecord(timeScale, selectionDuration));
      // Seeks to the requested start inside the selection before playback begins.
      controller.goToTime(new TimeRecord(timeScale, qtStartTime));
      controller.activate();

      final long fQtIntervalStart = qtIntervalStart;

      // The outer loop runs until elapsed wall-clock time reaches 99% of the loop length, or stop
      // is called after this play began. Each pass polls the controller while it plays, then may
      // restart a loop.
      final Thread watcher = new Thread() {
        public void run() {
          try {
            boolean playEnded = false;
            double realProgress = (actualLooping?
                                     (System.currentTimeMillis()-startedSystemTime[0])/1000.0 / audio.getDuration() :
                                     (System.currentTimeMillis()-startedSystemTime[0])/1000.0 / (intervalStop - intervalStart));
            
            while(
                   (realProgress  < 0.99) &&
                   (calledAtTime >= stopLastCalledAt(audio))
                 ) {
              try {
                playEnded = false;
                while(controller.getPlayRate()>0 && playEnded == false) {
                  double progress;
                  double current = (double)controller.getCurrentTime()/controller.getMovie().getTimeScale();
                  // Progress is the fraction of the interval played; e.g. interval 2 to 6 s and
                  // current time 5 s give 0.75.
                  progress = (current-intervalStart) / (intervalStop - intervalStart);
                  // An absolute value above 0.99 counts as the end, and the end event carries no
                  // progress value.
                  playEnded = Math.abs(progress)>0.99;
                  try {
                    if ( playEnded && intermediateNotificationsNeeded[0]) {
                      listener.stateChanged(new ProgressEvent(controller));
                    } else if ( intermediateNotificationsNeeded[0] ) {
                      listener.stateChanged(new ProgressEvent(controller, progress));
                    }
                    Thread.sleep(delay);
                  } catch (Exception e) { Thread.yield(); }
                }
                // If playback halted before reaching the end, the listener still gets a final
                // event without progress.
                if (playEnded == false && intermediateNotificationsNeeded[0])
                  listener.stateChanged(new ProgressEvent(controller));
                // When a looping entry's controller stops, it rewinds to the interval start and
                // plays at normal speed, unless time is up or stop was called.
                if (audio.isLooping()) {
                  realProgress = (actualLooping?
                                  (System.currentTimeMillis()-startedSystemTime[0])/1000.0 / audio.getDuration() :
                                  (System.currentTimeMillis()-startedSystemTime[0])/1000.0 / (intervalStop - intervalStart));
                  if (realProgress < .99f && calledAtTime >= stopLastCalledAt(audio)) {
                    controller.goToTime(new TimeRecord(timeScale, fQtIntervalStart));
                    controller.play(1.0f);
                  }
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }
              realProgress = (actualLooping?
                              (System.currentTimeMillis()-startedSystemTime[0])/1000.0 / audio.getDuration() :
                              (System.currentTimeMillis()-startedSystemTime[0])/1000.0 / (intervalStop - intervalStart));
              
            }
            // Playback is halted when the loop ends or stop is called.
            controller.play(0);
          } catch (QTException e) {
            e.printStackTrace();
          }
        }
      };

      controller.play(rate);
      // Registers the movie for QuickTime tasking and starts it, so playback advances.
      TaskAllMovies.addMovieAndStart();

      // Without a listener or looping, no watcher runs; playback ends on its own at the selection
      // end.
      if (intermediateNotificationsNeeded [0] || audio.isLooping()) {
        watcher.start();
      }
    } catch (Throwable e) {
      error = e;
      ErrorManager.println(e);
    }

    if (error != null && error instanceof Exception)
      throw (Exception)error;

    return true;
  }

  /**
   * Scans the tracks (QuickTime numbers them from 1). Returns "music" at the first MusicMedia
   * track, otherwise "sound" if any track is SoundMedia, otherwise null. Any exception also yields
   * null, including a null controller for a non-compliant entry.
   */
  public String getDataType(final AudioEntry audio) {
    try {
      int trackIndex = 0;
      boolean soundMedia = false;
      MovieController mc = getMovieController(audio);
      Movie m = mc.getMovie();
      for (trackIndex = 0; trackIndex < m.getTrackCount(); trackIndex++) {
         Track track = m.getIndTrack(trackIndex+1);
         Media media = track.getMedia();
         if (media instanceof SoundMedia) {
           soundMedia = true;
         }
         if (media instanceof MusicMedia) {
           return "music";
         }
      }
      if (soundMedia) return "sound";
      return null;
    } catch (Exception e) {
      return null;
    }    
  }
  
  /**Play the audio clip.*/
  public boolean play(final AudioEntry audio, final boolean blocking, final long startTime, final double duration) throws Exception {
    // Holds the exception from the runnable so a blocking caller can rethrow it.
    final Exception[] error = new Exception[1];
    Runnable runnable = new Runnable() {
      public void run() {
        long startedWaitingTime = System.currentTimeMillis();
        // Absolute target time in ms: the entry's start time in seconds scaled to ms, plus
        // startTime; e.g. 2.5 s and startTime T give T + 2500.
        long shouldStartTime = (long)(audio.getStartTime()*1000 + startTime);
        // Sleeping can end early, so the loop repeats until the target time has passed.
        while(System.currentTimeMillis()<shouldStartTime) {
          try {
            Thread.sleep(shouldStartTime-System.currentTimeMillis());
          } catch (Exception e) {
            Thread.yield();
          }
        }
        // A stop issued after this play began waiting cancels it.
        if (startedWaitingTime < stopLastCalledAt(audio)) return;
        // Playback starts as far into the clip as the thread is late, scaled by rate; e.g. 200 ms
        // late at rate 2 starts at 0.4 s, and the interval runs to (0.2 + duration) * 2.
        long offset = System.currentTimeMillis()-shouldStartTime;
        try {
          double startTime = (offset/1000.0);
          float rate = (float)audio.getRate();
          playClip(audio, shouldStartTime, startTime*rate, startTime*rate, (startTime+duration)*rate, rate, null);
        } catch (Exception e) {
          ErrorManager.println(e);
          error[0]=e;
        }
      }
    };
    // Blocking runs on the caller's thread and rethrows; otherwise errors are only logged.
    if (blocking) {
      runnable.run();
      if (error[0] != null) throw error[0];
    } else {
      Thread playThread = new Thread(runnable);
      playThread.start();
    }
    return true;
  }
  
  /**
   * Last stop time in ms per file; keyed by file, so entries sharing a file share their stop
   * state.
   */
  private static Hashtable stopLastTable = new Hashtable();
  
  /**
   * Returns 0 for a file never stopped, which every real start time is at or above.
   */
  public static long stopLastCalledAt(AudioEntry e) {
    Long l = (Long)stopLastTable.get(e.getFile());
    if (l==null) return 0;
    return l.longValue();
  }

  /**Halt the audio clip.*/
  public boolean stop(AudioEntry entry) {
    if (entry == null) return false;
    // Recorded before any QuickTime check, so pending plays and watchers see the stop even if no
    // controller exists.
    stopLastTable.put(entry.getFile(), new Long(System.currentTimeMillis()));
    if (!QTSession.isInitialized()) return true;
    try {
      // Only a cached controller can be halted; an entry never played returns false.
      MovieController controller = (MovieController)controllers.get(entry);
      if (controller == null)
        return false;
      controller.play(0.0f);
      return true;
    } catch (Throwable e) {
      ErrorManager.println(e);
    }
    return false;
  }

  /**
   * Not supported here; always returns false.
   */
  public boolean pasteClip(AudioEntry entry, double startTime) {
    return false;    
  }

  public boolean copyClip(AudioEntry entry, double startTime, double duration) {
    return false;
  }

  public boolean cutClip(AudioEntry entry, double startTime, double duration) {
    return false;
  }

  /**
   * Opens QuickTime and shows the capture dialog. If setup fails, it closes the session and throws
   * UnsupportedOperationException. It returns null when no existing file was recorded, otherwise
   * an entry for the file with the localized default name.
   */
  public AudioEntry record(JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException {
    QTAudioCaptureDialog dialog = null;
    try {
      open();
      dialog = new QTAudioCaptureDialog(host);
    } catch (Exception e) {
      System.err.println("The following error occurred when I tried to initialize the sound recorder:");
      ErrorManager.println(e);
      QTSession.close();
      throw new UnsupportedOperationException(e.getLocalizedMessage());
    }
    dialog.show();
    File file = dialog.getFile();
    dialog = null;
    
    if (file == null || file.exists() == false)
      return null;
    
    return new AudioEntry(0, file, Messages.getString("QTAudioToolkit.DefaultRecordedAudioName")); //$NON-NLS-1$
  }

  /**
   * Opens the session and checks the file by loading it as a movie, so an unreadable file throws
   * instead of producing an entry.
   */
  public AudioEntry createAudioEntry(File file, String name) throws IOException, QTException {
    open();
    QTFile qtFile = new QTFile(file);
    // A file QuickTime cannot read as a movie throws here, so it is refused.
    Movie.fromFile(OpenMovieFile.asRead(qtFile));
    return new AudioEntry(0, qtFile, name);
  }

  /**True if QT has been opened.*/
  private static boolean opened = false;

  /**Open QT if we can.*/
  private static void open() throws QTException {
    // The first call opens the session; the second check reopens it if it was closed since, as
    // record does when its setup fails.
    if (opened==false) {
      QTSession.open();
      opened=true;
    }
    if (!QTSession.isInitialized()) {
      QTSession.open();
    }
  }

  /**
   * Extensions without the dot, in lower case.
   */
  String[] readableTypes = new String[] { "wav", "aif", "aiff", "mov", "moov", "au", "mp3", "mpg3", "wave", "aifc", "midi", "mid" };

  public String[] getReadableFileTypes() {
    return readableTypes;
  }

  /**Returns a cached, hidden controller for the entry, creating it if needed; null if QT can't handle the entry.*/
  private MovieController getMovieController(AudioEntry entry) {
    
    if (qtNonCompliantEntries.contains(entry)) return null;
    
    try {
      open();
  
      MovieController controller = (MovieController)controllers.get(entry);
  
      boolean createController = false;
      
      if (controller == null) {
        createController = true;
      }
      
      try {
        // For a missing controller this call throws as well, so both a missing controller and one
        // that fails to activate lead to a new one.
        controller.activate();
      } catch (Throwable t) {
        createController = true;
      }
      
      if (createController) {
        Movie movie = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(entry.getFile(), true)));
        // Prerolls from time 0 at rate 1.
        movie.preroll(0, 1);
        movie.setActive(true);
        controller = new MovieController(movie);
        controllers.put(entry, controller);
        // The controller is detached, hidden and stripped of keys, dragging, cursor and badge,
        // since it only drives playback in code.
        controller.setAttached(false);
        controller.setControllerKeysEnabled(false);
        controller.setCursorSettingEnabled(false);
        controller.setDragEnabled(false);
        controller.setKeysEnabled(false);
        controller.setPlayEveryFrame(false);
        controller.setUseBadge(false);
        controller.setVisible(false);
        controller.removeActionFilter();
        controller.suspend();
        // Later volume changes on the entry reach this controller through volumeListener.
        entry.addPropertyChangeListener(volumeListener);
        controller.setVolume(entry.getVolume());
      }
      // Gives the controller processing time before it is returned.
      controller.idle();
      return controller;
    } catch (Throwable t) {
      ErrorManager.println(t);
      // Any failure marks the entry non-compliant for good.
      qtNonCompliantEntries.add(entry);
    }
    return null;
  }

  /**
   * On a "volume" property change, applies the new value to the source entry's controller,
   * building the controller if it is not cached.
   */
  PropertyChangeListener volumeListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent e) {
      AudioEntry src = (AudioEntry)e.getSource();
      if (e.getPropertyName().equals("volume")) {
        try {
          getMovieController(src).setVolume(((Number)e.getNewValue()).floatValue());
        } catch (StdQTException e2) {
          e2.printStackTrace();
        }
      } 
    }
  };

  /**
   * Ms elapsed since the entry's scheduled start, converted to ticks by multiplying before
   * dividing, so part-seconds are kept; e.g. 1500 ms at scale 600 gives 900 ticks.
   */
  private TimeRecord getTimeRecord(AudioEntry audioEntry, long startTime, int timeScale) throws QTException {
    long t = (long)(System.currentTimeMillis() - (audioEntry.getStartTime()*1000 + startTime));
    t = t * timeScale;
    t = t/1000;
    return new TimeRecord(timeScale, t);
  }

  /**
   * Duration in seconds is ticks over the time scale; e.g. 1200 ticks at 600 per second give 2.0.
   * Returns -1 for an entry QuickTime cannot handle.
   */
  public double getNaturalDuration(final AudioEntry audio) throws Exception {
    double duration = -1;
    Exception error = null;
    try {
      MovieController controller = getMovieController(audio);
      if (controller==null) return -1;
      Movie movie = controller.getMovie();
      int ticks = movie.getDuration();
      int ticksPerSecond = movie.getTimeScale();
      duration = (double)ticks/(double)ticksPerSecond;
    } catch (Exception e) {
      error =e;
    }

    if (error!=null) throw error;
    
    return duration;
  }

}
