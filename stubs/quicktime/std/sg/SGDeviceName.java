/*
 * Stand-in for QuickTime for Java (no native engine here): the name of a capture device.
 */
package quicktime.std.sg;

/** A device name. */
public class SGDeviceName {
	public String mName;

	SGDeviceName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
