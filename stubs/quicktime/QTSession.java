/*
 * Stand-in for QuickTime for Java (no native engine here): the session that must be open
 * before QuickTime is used.
 */
package quicktime;

/** Opens and closes the QuickTime session. */
public final class QTSession {
	private static boolean open;

	private QTSession() {
	}

	/**
	 * Only sets a flag, unlike QuickTime for Java, which starts QuickTime.
	 */
	public static void open() throws QTException {
		open = true;
	}

	public static void close() {
		open = false;
	}

	public static boolean isInitialized() {
		return open;
	}

	/** The version, packed with the major number in the top byte (here 7.0). */
	public static int getQTVersion() {
		return 0x07000000;
	}
}
