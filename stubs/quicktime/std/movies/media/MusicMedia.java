/*
 * Stand-in for QuickTime for Java (no native engine here): music (MIDI) media.
 */
package quicktime.std.movies.media;

/** Music: the MIDI data as whole samples. */
public class MusicMedia extends Media {
	public MusicMedia(int scale) {
		super(1836413801, scale, 0);
	}
}
