/*
 * Stand-in for QuickTime for Java (no native engine here): sound media.
 */
package quicktime.std.movies.media;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Sound samples: PCM frames, one time unit per frame (the time scale is the sample rate). */
public class SoundMedia extends Media {
	private SoundDescription desc;

	public SoundMedia(SoundDescription d) {
		super(1936684398, d == null ? 0 : (int) d.rate, d == null ? 0 : (d.bits + 7) / 8 * d.channels);
		desc = d;
	}

	public int getSampleDescriptionCount() {
		return 1;
	}

	/**
	 * Ignores index; QuickTime numbers descriptions from 1.
	 */
	public SoundDescription getSoundDescription(int index) {
		return desc;
	}

	void writeDesc(DataOutputStream out) throws IOException {
		out.writeInt(desc.format);
		out.writeFloat(desc.rate);
		out.writeInt(desc.bits);
		out.writeInt(desc.channels);
	}

	void readDesc(DataInputStream in) throws IOException {
		desc = new SoundDescription(in.readInt(), in.readFloat(), in.readInt(), in.readInt());
	}
}
