/*
 * Stand-in for QuickTime for Java (no native engine here): how the frames of a video are stored.
 */
package quicktime.std.image;

/** The codec type and name of video frames. */
public class ImageDescription {
	private int cType;
	private String name;

	public ImageDescription(int cType, String name) {
		this.cType = cType;
		this.name = name;
	}

	public int getCType() {
		return cType;
	}

	public String getName() {
		return name;
	}
}
