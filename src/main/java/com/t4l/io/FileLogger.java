package com.t4l.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends lines to a log file. Lines are buffered until the logging frequency is reached; the file
 * is opened only while writing, so it may be renamed meanwhile. Never prints to System.out or
 * System.err: those feed this log.
 */
public class FileLogger {
	private static final String NL = System.getProperty("line.separator");
	private final File file;
	private final StringBuffer buffer = new StringBuffer();
	private int frequency, count;

	/**
	 * @param clear whether to empty the file first
	 * @param loggingFrequency how many lines are buffered before they are written
	 */
	public FileLogger(File file, boolean clear, int loggingFrequency) throws IOException {
		this.file = file;
		frequency = loggingFrequency;
		// Opening with FileOutputStream truncates the file to zero length.
		if (clear)
			new FileOutputStream(file).close();
	}

	public synchronized void println(String s) {
		buffer.append(s).append(NL);
		// A frequency of 0 or 1 writes every line at once.
		if (++count >= frequency)
			saveLog();
	}

	public synchronized void setLoggingFrequency(int f) {
		frequency = f;
		// Lowering the frequency to or below the lines already buffered writes them now.
		if (count >= f)
			saveLog();
	}

	/** Writes the buffered lines; they are dropped if the file cannot be written. */
	public synchronized void saveLog() {
		if (buffer.length() > 0) {
			try {
				FileWriter w = new FileWriter(file, true);
				w.write(buffer.toString());
				w.close();
			} catch (IOException e) {
			}
		}
		// The buffer is emptied even when the write failed, so lines are lost rather than piling
		// up in memory.
		buffer.setLength(0);
		count = 0;
	}
}
