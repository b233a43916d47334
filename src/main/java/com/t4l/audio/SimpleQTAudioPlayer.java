/*
 * Plays one audio file at a time through a QuickTime Movie. supportsFile checks a file's type
 * against a fixed list of extensions. setFile releases any previous movie and loads the new one.
 * start rewinds, plays, notifies listeners and launches a polling thread; that thread calls stop
 * when playback ends, and stop notifies the listeners again. The thread and the caller share the
 * monitorRun flag.
 */
package com.t4l.audio;

import com.t4l.io.MiscIO;

import java.io.File;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

public class SimpleQTAudioPlayer
{

	Movie movie;
	
	File file;
	
	/**
	 * Built on the first supportsFile call and then kept for every later call.
	 */
	static Vector supportedTypes = null;
	public static boolean supportsFile(File file)
	{
		if (supportedTypes == null)
		{
			supportedTypes = new Vector();
			String readableTypes[] = {"wav", "aif", "aiff", "mov", "moov", "au", "mp3", "mpg3", "wave", "aifc", "midi", "mid", "m4v", "mp4", "mpg4", "m4a" };
			for (int i = 0; i< readableTypes.length; i++) {
				supportedTypes.add(readableTypes[i]);
			}
		}
		
		String type = MiscIO.getFileType(file, true);

		// Vector.contains uses equals, so a type matches only if it equals one of the listed
		// strings exactly, including case.
		return supportedTypes.contains(type);
	}
	
	public SimpleQTAudioPlayer(File file) throws Exception
	{
		setFile(file);
	}
	
	
	boolean monitorRun = false;
	/**
	 * Polls about every 100 ms until playback ends or stop clears monitorRun.
	 */
	Runnable monitor = new Runnable()
	{
		public void run()
		{
			monitorRun = true;
			
			while (monitorRun)
			{
				try {
					if (!isPlaying())
					{
						monitorRun = false;
						// Calling stop here is what notifies listeners when a sound ends on its
						// own; exceptions are swallowed so polling continues.
						stop();
					}
				} catch (Exception ex)
					{}
					
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    // An interrupt does not end the loop; the thread yields and checks again.
                    Thread.yield();
                }                
			}
		}
	};

	
	
	Vector listeners = new Vector();
	
	public void addChangeListener(ChangeListener cl) {
		// A listener added twice is still stored and notified only once.
		if (!listeners.contains(cl)) {
			listeners.add(cl);
		}		
	}
	
	public void removeChangeListener(ChangeListener cl) {
		listeners.remove(cl);
	}
	
	/**
	 * Listeners run in the order they were added, on the caller's thread, which is the monitor
	 * thread when playback ends naturally.
	 */
	public void fireChangeListeners() {
		ChangeEvent evt = new ChangeEvent(this);
		for (int i = 0; i< listeners.size(); i++) {
			((ChangeListener)listeners.get(i)).stateChanged(evt);		
		}
	}
	
	public void setFile(File file) throws Exception {
		try {
			// The old movie is stopped and disposed first; failures there are ignored so the new
			// file still loads.
			if (movie != null) {
				stop();
				dispose();
			}
		} catch (Exception ex) {
			
		}
		
		QTFile f = new QTFile(file);
		OpenMovieFile omf = OpenMovieFile.asRead(f);
		movie = Movie.fromFile(omf);
		TaskAllMovies.addMovieAndStart();
		
		// Assigned only after the movie has loaded, so a failed load leaves the previous value.
		this.file = file;
	}
	
	public File getFile() {
		return file;
	}
	
	public void start() throws Exception
	{
		// Playback always restarts from the beginning; there is no resume.
		movie.goToBeginning();
		movie.start();
		fireChangeListeners();
		if (!monitorRun) {
			new Thread(monitor).start();
		}
	}
	
	public void stop() throws Exception
	{
		movie.stop();
		// Leaves the movie at its end rather than at the stop point.
		movie.goToEnd();
		fireChangeListeners();
		// The monitor loop ends on its next check.
		monitorRun = false;
	}
	
	public boolean isPlaying()
	{
		if (movie == null) { return false; }
		try
		{
			// Any Throwable here is reported as not playing.
			return !movie.isDone();

		} catch (Throwable t) { return false; }
	}
	
	public void dispose()  throws Exception
	{
		movie.disposeQTObject();
		file = null;
	}
}
