/*
 * Stand-in for QuickTime for Java (no native engine here): media of any other type.
 */
package quicktime.std.movies.media;

/** Media of a type with no handler of its own. */
public class GenericMedia extends Media {
	public GenericMedia(int type, int scale) {
		super(type, scale, 0);
	}

	public int getMediaType() {
		return type;
	}
}
