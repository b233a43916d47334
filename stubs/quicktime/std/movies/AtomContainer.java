/*
 * Stand-in for QuickTime for Java (no native engine here): a block of settings atoms.
 */
package quicktime.std.movies;

/** Settings held as bytes. */
public class AtomContainer {
	private byte[] bytes;

	public AtomContainer(byte[] b) {
		bytes = b;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
