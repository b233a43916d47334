/*
 * Stand-in for QuickTime for Java (no native engine here): a track of a movie.
 */
package quicktime.std.movies;

import quicktime.QTObject;
import quicktime.std.movies.media.Media;

/** A track: its media, which starts at movie time 0, and its picture size (0 for sound). */
public class Track extends QTObject {
	Media media;
	int width, height;

	Track(Media m, int w, int h) {
		media = m;
		width = w;
		height = h;
	}

	public Media getMedia() {
		return media;
	}
}
