/*
 * Stand-in for QuickTime for Java (no native engine here): a movie file opened for reading.
 */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;

/** A movie file opened for reading. */
public class OpenMovieFile extends QTObject {
	private QTFile file;

	private OpenMovieFile(QTFile f) {
		file = f;
	}

	/** Opens an existing file; -43 (fnfErr) if there is none. */
	public static OpenMovieFile asRead(QTFile f) throws QTException {
		if (!f.isFile())
			throw new QTException(-43);
		return new OpenMovieFile(f);
	}

	public QTFile getFile() {
		return file;
	}

	/**
	 * Does nothing here; QuickTime closes the file.
	 */
	public void close() throws QTException {
	}
}
