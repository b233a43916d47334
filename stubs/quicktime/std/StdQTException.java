/*
 * Stand-in for QuickTime for Java (no native engine here): an error of a standard toolbox call.
 */
package quicktime.std;

import quicktime.QTException;

/** A QuickTime error raised by a movie, media or controller call. */
public class StdQTException extends QTException {
	public StdQTException(int code) {
		super(code);
	}
}
