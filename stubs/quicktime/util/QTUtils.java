/*
 * Stand-in for QuickTime for Java (no native engine here): small QuickTime utilities.
 */
package quicktime.util;

/** Four-character codes and memory. */
public class QTUtils {
	/** Lets the garbage collector reclaim what QuickTime objects held. */
	public static void reclaimMemory() {
		System.gc();
	}

	/** The four-char code of a string, padded with spaces: "vide" gives 1986618469. */
	public static int toOSType(String s) {
		int n = 0;
		for (int i = 0; i < 4; i++)
			n = (n << 8) | ((i < s.length() ? s.charAt(i) : ' ') & 0xff);
		return n;
	}

	/** The four characters of a code. */
	public static String fromOSType(int n) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++)
			c[i] = (char) ((n >>> (24 - 8 * i)) & 0xff);
		return new String(c);
	}
}
