package com.t4l.io.ftp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Uploads one remote file after another over an FTP connection. setFilename starts a file;
 * close finishes it but leaves the connection open for the next one.
 */
public class FTPOutputStream extends OutputStream
{
	FTP ftp;
	OutputStream out;

	public FTPOutputStream(FTP ftp) {
		this.ftp = ftp;
	}
	/** Finishes any open file and starts storing the remote file name. */
	public void setFilename(String name) throws IOException {
		close();
		out = ftp.put(name);
	}
	public void write(int b) throws IOException {
		if (out == null)
			throw new IOException("No remote file is open.");
		out.write(b);
	}
	public void write(byte[] b, int off, int len) throws IOException {
		if (out == null)
			throw new IOException("No remote file is open.");
		out.write(b, off, len);
	}
	/** Finishes the current file, if any. */
	public void close() throws IOException {
		if (out == null)
			return;
		OutputStream o = out;
		out = null;
		o.close();
		ftp.finishTransfer();
	}
}
