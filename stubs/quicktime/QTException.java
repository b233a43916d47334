/*
 * Stand-in for QuickTime for Java (no native engine here): a failure with a QuickTime error code.
 */
package quicktime;

/** A QuickTime error; its message is the bare error number. */
public class QTException extends Exception {
	private static final int[] CODES = { 0, -27, -36, -43, -47, -50, -61, -128, -2048 };
	private static final String[] NAMES = { "noErr", "abortErr", "ioErr", "fnfErr", "fBsyErr",
			"paramErr", "wrPermErr", "userCanceledErr", "noMovieFound" };

	private int code;

	public QTException(int code) {
		super(String.valueOf(code));
		this.code = code;
	}

	public int errorCode() {
		return code;
	}

	/** The name of an error code, e.g. -43 gives "fnfErr". */
	public static String errorCodeToString(int code) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i] == code)
				return NAMES[i];
		}
		return "Error " + code;
	}

	public String errorCodeToString() {
		return errorCodeToString(code);
	}
}
