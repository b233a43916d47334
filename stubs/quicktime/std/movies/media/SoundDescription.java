/*
 * Stand-in for QuickTime for Java (no native engine here): the format of sound samples.
 */
package quicktime.std.movies.media;

/** Sound format: a four-char data format ('twos', 'sowt', 'raw '), rate, bits and channels. */
public class SoundDescription {
	int format, bits, channels;
	float rate;

	public SoundDescription(int format, float rate, int bits, int channels) {
		this.format = format;
		this.rate = rate;
		this.bits = bits;
		this.channels = channels;
	}

	/** The four-char code of the sample format. */
	public int getDataFormat() {
		return format;
	}

	public int getNumberOfChannels() {
		return channels;
	}

	/** Samples per second. */
	public float getSampleRate() {
		return rate;
	}
}
