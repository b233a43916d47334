/*
 * Stand-in for QuickTime for Java (no native engine here): the controller that plays and edits a movie.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;

/**
 * Plays, seeks and edits its movie. It has no window and makes no sound, so the settings of its
 * look and input are accepted and have no effect.
 */
public class MovieController extends QTObject {
	private Movie movie;
	private boolean editing;

	public MovieController(Movie m) throws QTException {
		movie = m;
	}

	public Movie getMovie() throws StdQTException {
		return movie;
	}

	public boolean isEditingEnabled() throws StdQTException {
		return editing;
	}

	public void enableEditing(boolean b) throws StdQTException {
		editing = b;
	}

	public void setSelectionBegin(TimeRecord t) throws StdQTException {
		movie.selStart = movie.toMovieTime(t);
	}

	public void setSelectionDuration(TimeRecord t) throws StdQTException {
		movie.selDur = movie.toMovieTime(t);
	}

	/** Removes the selection from the movie; -50 (paramErr) while editing is off. */
	public void clear() throws QTException {
		if (!editing)
			throw new StdQTException(-50);
		movie.cut(movie.selStart, movie.selDur);
		movie.selDur = 0;
	}

	/** Whether play stays within the selection. */
	public void setPlaySelection(boolean b) throws StdQTException {
		movie.playSel = b;
	}

	public void goToTime(TimeRecord t) throws QTException {
		movie.setTimeValue(movie.toMovieTime(t));
	}

	public float getPlayRate() throws StdQTException {
		return movie.getRate();
	}

	public int getCurrentTime() throws StdQTException {
		return movie.getTime();
	}

	/** Plays at the rate; 0 stops. */
	public void play(float rate) throws StdQTException {
		movie.setRate(rate);
	}

	/**
	 * Ignored in this stub; QuickTime's controller sets the movie's volume.
	 */
	public void setVolume(float v) throws StdQTException {
	}

	public void activate() throws StdQTException {
	}

	public void deactivate() throws StdQTException {
	}

	/** Nothing to serve: the movie plays by the clock. */
	public void idle() throws StdQTException {
	}

	public void suspend() throws StdQTException {
	}

	public void removeActionFilter() throws StdQTException {
	}

	public void setAttached(boolean b) throws StdQTException {
	}

	public void setControllerKeysEnabled(boolean b) throws StdQTException {
	}

	public void setCursorSettingEnabled(boolean b) throws StdQTException {
	}

	public void setDragEnabled(boolean b) throws StdQTException {
	}

	public void setKeysEnabled(boolean b) throws StdQTException {
	}

	public void setPlayEveryFrame(boolean b) throws StdQTException {
	}

	public void setUseBadge(boolean b) throws StdQTException {
	}

	public void setVisible(boolean b) throws StdQTException {
	}
}
