/*
 * Stand-in for QuickTime for Java (no native engine here): a file QuickTime reads or writes.
 */
package quicktime.io;

import java.io.File;

import quicktime.QTException;
import quicktime.std.movies.Movie;

/** A file named for QuickTime. */
public class QTFile extends File {
	public QTFile(File f) {
		super(f.getPath());
	}

	public QTFile(String path) {
		super(path);
	}

	/** Creates (or replaces) this file as an empty movie. */
	public void createMovieFile(int creator, int flags) throws QTException {
		Movie.createMovieFile(this, creator, flags);
	}
}
