/*
 * Stand-in for QuickTime for Java (no native engine here): a movie exporter.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;
import quicktime.util.QTUtils;

/** Exports movies of one type; with no codec here it writes the stand-in's own movie form. */
public class MovieExporter extends QTObject {
	private int type;
	private MovieProgress progress;

	/** An exporter of the four-char file type, e.g. 'MooV'. */
	public MovieExporter(int subType) throws QTException {
		type = subType;
	}

	/** The settings: only the export type has any, as its four characters. */
	public AtomContainer getExportSettingsFromAtomContainer() throws QTException {
		return new AtomContainer(QTUtils.fromOSType(type).getBytes());
	}

	public void setProgressProc(MovieProgress p) throws QTException {
		progress = p;
	}

	/** Writes [start, start+dur) of the movie (all its tracks: only null is passed for onlyThis). */
	public void toFile(QTFile f, Movie m, Track onlyThis, int start, int dur) throws QTException {
		Movie out = Movie.createMovieFile(f, 0, 0);
		m.insertSegment(out, start, dur, 0);
		out.setProgressProc(progress);
		out.flatten(0, f, 0, -1, 0, -1, f.getName());
	}
}
