/*
 * Stand-in for QuickTime for Java (no native engine here): video media.
 */
package quicktime.std.movies.media;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import quicktime.std.image.ImageDescription;

/** Video frames, each a whole sample. */
public class VideoMedia extends Media {
	private ImageDescription desc;

	public VideoMedia(int scale, ImageDescription d) {
		super(1986618469, scale, 0);
		desc = d;
	}

	public int getSampleDescriptionCount() {
		return 1;
	}

	/**
	 * Ignores index; QuickTime numbers descriptions from 1.
	 */
	public ImageDescription getImageDescription(int index) {
		return desc;
	}

	void writeDesc(DataOutputStream out) throws IOException {
		out.writeInt(desc.getCType());
		out.writeUTF(desc.getName() == null ? "" : desc.getName());
	}

	void readDesc(DataInputStream in) throws IOException {
		desc = new ImageDescription(in.readInt(), in.readUTF());
	}
}
