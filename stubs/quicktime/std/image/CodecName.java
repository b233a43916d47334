/*
 * Stand-in for QuickTime for Java (no native engine here): one entry of the codec list.
 */
package quicktime.std.image;

/** A codec's type code and name. */
public class CodecName {
	private int cType;
	private String name;

	CodecName(int cType, String name) {
		this.cType = cType;
		this.name = name;
	}

	public int getCType() {
		return cType;
	}

	public String getTypeName() {
		return name;
	}
}
