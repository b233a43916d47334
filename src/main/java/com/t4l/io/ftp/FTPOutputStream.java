package com.t4l.io.ftp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Uploads one remote file after another over an FTP connection. setFilename names the next file;
 * its upload starts with the first byte written (or at close, for an empty file), so commands such
 * as a TYPE may still go to the server in between. close finishes the file but leaves the
 * connection open for the next one.
 */
public class FTPOutputStream extends OutputStream
{
	FTP ftp;
	OutputStream out;
	/** The remote name of the file whose upload has not started yet. */
	String pending;

	public FTPOutputStream(FTP ftp) {
		this.ftp = ftp;
	}
	/** Finishes any open file and names the remote file to store next. */
	public void setFilename(String name) throws IOException {
		// Closing first also creates and finishes the previous file when nothing was written to
		// it.
		close();
		pending = name;
	}
	/** The upload of the named file, started if need be. */
	private OutputStream out() throws IOException {
		if (out == null) {
			if (pending == null)
				throw new IOException("No remote file is open.");
			// The upload starts here. Clearing pending stops the same name from being stored
			// twice.
			out = ftp.put(pending);
			pending = null;
		}
		return out;
	}
	public void write(int b) throws IOException {
		out().write(b);
	}
	public void write(byte[] b, int off, int len) throws IOException {
		out().write(b, off, len);
	}
	/** Finishes the current file, if any. */
	public void close() throws IOException {
		// A named file with no bytes is still created, empty.
		if (pending != null)
			out();
		if (out == null)
			return;
		OutputStream o = out;
		// Cleared before closing, so if the close below fails, a later close does nothing.
		out = null;
		o.close();
		ftp.finishTransfer();
	}
}
