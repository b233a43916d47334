/*
 * Both write methods echo every byte and feed it to log, which builds lines.
 */
package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Passes all output on to the original stream and copies each line into the session log. */
public class LogFilter extends PrintStream {
	/**
	 * Bytes of the unfinished line, held until a newline arrives.
	 */
	private final ByteArrayOutputStream line = new ByteArrayOutputStream();

	public LogFilter(PrintStream original) {
		super(original, true);
	}

	public synchronized void write(int b) {
		super.write(b);
		log(new byte[] { (byte) b }, 0, 1);
	}

	public synchronized void write(byte[] b, int off, int len) {
		super.write(b, off, len);
		log(b, off, len);
	}

	private void log(byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			if (b[i] != '\n') {
				line.write(b[i]);
				continue;
			}
			String s = line.toString();
			line.reset();
			// A CRLF ending loses its CR, so "ok\r\n" logs "ok".
			if (s.endsWith("\r"))
				s = s.substring(0, s.length() - 1);
			// Until the session sets a logger, complete lines are dropped.
			FileLogger l = SessionManager.logger;
			if (l != null)
				l.println(s);
		}
	}
}
