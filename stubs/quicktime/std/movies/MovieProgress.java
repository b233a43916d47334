/*
 * Stand-in for QuickTime for Java (no native engine here): progress of a long movie operation.
 */
package quicktime.std.movies;

/** Told the progress of a flatten or export; a non-zero return aborts it with that error code. */
public interface MovieProgress {
	/** msg: 0 open, 1 update, 2 close; percentDone is a 0..1 fraction. */
	int execute(Movie m, int msg, int whatOperation, float percentDone);
}
