/*
 * Stand-in for QuickTime for Java (no native engine here): the task that keeps movies playing.
 */
package quicktime.app.time;

/** Gives playing movies time to run. */
public class TaskAllMovies {
	/** Nothing to schedule: a playing Movie works out its time from the clock. */
	public static void addMovieAndStart() {
	}
}
