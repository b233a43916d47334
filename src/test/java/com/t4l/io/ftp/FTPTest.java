/*
 * Runs a tiny single-session FTP server on a ServerSocket and drives the FTP and FTPOutputStream
 * clients against it, checking uploads, a download, a failed download and a delete. The server
 * keeps uploaded files as strings in a public table that the publishing test also reads. serve
 * answers each command line with one reply code, opens a new passive data socket for each PASV,
 * and moves file bytes over it for STOR and RETR.
 */
package com.t4l.io.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * Uploads, downloads and deletes through FTP and FTPOutputStream against a tiny FTP server on
 * 127.0.0.1 (public: the publishing test uses it too).
 */
public class FTPTest {
	/**
	 * Maps remote path to content decoded as UTF-8; STOR adds an entry, DELE removes one, RETR
	 * reads one.
	 */
	public final Hashtable files = new Hashtable();

	/** Serves one session: just the commands the client sends, in passive mode. */
	public void serve(ServerSocket server) throws Exception {
		// Only one client is accepted per call.
		Socket s = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
		// The greeting spans two lines, so the client has to read past the 220- continuation line
		// to the final 220.
		out.write("220-tiny\r\n220 ready\r\n");
		out.flush();
		ServerSocket pasv = null;
		String line;
		while ((line = in.readLine()) != null) {
			// The argument is everything after the first space, or empty when there is none, so a
			// path with spaces stays whole.
			String arg = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
			// Any command not matched below gets 500.
			String r = "500 ?";
			if (line.startsWith("USER")) r = "331 password";
			else if (line.startsWith("PASS")) r = arg.equals("secret") ? "230 in" : "530 no";
			else if (line.startsWith("TYPE") || line.startsWith("CWD") || line.startsWith("MKD")) r = "250 ok";
			else if (line.startsWith("DELE")) r = files.remove(arg) != null ? "250 deleted" : "550 none";
			else if (line.startsWith("QUIT")) r = "221 bye";
			else if (line.startsWith("PASV")) {
				pasv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				// The port is sent as high and low bytes: port 50000 gives 195 and 80, because 195
				// * 256 + 80 = 50000.
				r = "227 Entering Passive Mode (127,0,0,1," + (pasv.getLocalPort() >> 8) + "," + (pasv.getLocalPort() & 255) + ")";
			} else if (line.startsWith("STOR") || line.startsWith("RETR")) {
				// A missing file fails at once with 550, without touching the data socket.
				if (line.startsWith("RETR") && !files.containsKey(arg)) {
					r = "550 none";
				} else {
					out.write("150 open\r\n");
					out.flush();
					// Blocks until the client connects to the passive socket, so STOR or RETR has
					// to follow a PASV.
					Socket d = pasv.accept();
					if (line.startsWith("STOR")) {
						ByteArrayOutputStream b = new ByteArrayOutputStream();
						d.getInputStream().transferTo(b);
						// Stored as text, so an upload keeps only what survives UTF-8 decoding.
						files.put(arg, b.toString("UTF-8"));
					} else {
						d.getOutputStream().write(((String) files.get(arg)).getBytes("UTF-8"));
					}
					d.close();
					r = "226 done";
				}
			}
			out.write(r + "\r\n");
			out.flush();
			// The loop ends after replying 221 to QUIT, or earlier when the client closes the
			// connection.
			if (r.startsWith("221")) break;
		}
		s.close();
	}

	@Test
	void uploadDownloadDelete() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try { serve(server); } catch (Exception e) { e.printStackTrace(); }
			}
		};
		t.start();
		FTP ftp = new FTP("127.0.0.1", server.getLocalPort(), "me", "secret");
		// The client's string form must not reveal the password.
		assertFalse(ftp.toString().contains("secret"));
		ftp.setType(FTP.BINARY);
		ftp.mkdir(null, "media");
		FTPOutputStream out = new FTPOutputStream(ftp);
		out.setFilename("index.html");
		out.write("<html>".getBytes("UTF-8"));
		// a new file finishes the open one
		out.setFilename("media/a.png");
		// Setting a new filename finished index.html, so these bytes go to media/a.png.
		out.write(new byte[] { 'p', 'n', 'g' });
		out.close();
		out.close();
		assertEquals("<html>", files.get("index.html"));
		assertEquals("png", files.get("media/a.png"));

		File local = File.createTempFile("ftp", ".txt");
		ftp.get(local.getAbsolutePath(), "index.html");
		assertEquals("<html>", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
		local.delete();
		try {
			// The server answers 550 here, and get is expected to turn that into an IOException.
			ftp.get(local.getAbsolutePath(), "missing.map");
			fail("a missing remote file must throw");
		} catch (java.io.IOException e) {}
		ftp.delete("index.html");
		assertFalse(files.containsKey("index.html"));
		ftp.quit();
		// Gives the session thread up to 5 seconds to finish after QUIT.
		t.join(5000);
		server.close();
	}
}
