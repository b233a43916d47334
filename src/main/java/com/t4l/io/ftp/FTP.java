package com.t4l.io.ftp;

import com.t4l.io.remote.RemoteConnectionException;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A minimal FTP client (RFC 959) over a control socket, using passive mode for data.
 * Remote paths are relative to the folder given to chdir.
 */
public class FTP
{
	/** Image (binary) transfer type, for setType. */
	public static final String BINARY = "I";
	static final int TIMEOUT = 30000;
	/**
	 * Matches the six numbers h1,h2,h3,h4,p1,p2 of a 227 reply.
	 */
	static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

	String host, user, folder = "";
	int port;
	Socket socket;
	BufferedReader in;
	Writer out;
	/** The text of the last reply from the server. */
	String reply;

	/**
	 * Connects to host:port and logs in.
	 * @throws RemoteConnectionException if the server cannot be reached or refuses the login.
	 */
	public FTP(String host, int port, String user, String password) throws IOException {
		this.host = host;
		this.port = port;
		this.user = user;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			// Reads wait twice the connect timeout, 60 seconds, before failing.
			socket.setSoTimeout(TIMEOUT * 2);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			// 220 is the greeting; anything else means the server is not ready.
			if (readReply() != 220)
				throw new IOException(reply);
			int code = command("USER " + user);
			// 331 asks for the password; 230 means logged in, and 202 means USER alone was enough.
			if (code == 331)
				code = command("PASS " + password);
			if (code != 230 && code != 202)
				throw new IOException(reply);
		}
		catch (IOException e) {
			// The socket is closed so a failed login leaves nothing open, and every failure is
			// passed on as RemoteConnectionException.
			close();
			throw new RemoteConnectionException(host + ": " + e.getMessage());
		}
	}
	/** Reads one reply, joining the lines of a multi-line reply, and returns its code. */
	int readReply() throws IOException {
		String line = in.readLine();
		if (line == null || line.length() < 3)
			throw new IOException("The FTP server closed the connection.");
		StringBuffer sb = new StringBuffer(line);
		// A '-' as the fourth character starts a multi-line reply, which ends at a line with the
		// same code and a space: "230-Hi" up to "230 Done".
		if (line.length() > 3 && line.charAt(3) == '-') {
			String end = line.substring(0, 3) + " ";
			do {
				line = in.readLine();
				if (line == null)
					throw new IOException("The FTP server closed the connection.");
				sb.append('\n').append(line);
			} while (!line.startsWith(end));
		}
		reply = sb.toString();
		try {
			// line is the last line here, so the code is read from it for multi-line replies too.
			return Integer.parseInt(line.substring(0, 3));
		}
		catch (NumberFormatException e) {
			throw new IOException("Bad FTP reply: " + reply);
		}
	}
	/** Sends a command and returns the reply code. */
	int command(String cmd) throws IOException {
		// FTP commands end with CRLF whatever the platform.
		out.write(cmd + "\r\n");
		out.flush();
		return readReply();
	}
	/** Sends a command and throws an IOException unless the reply is 2xx. */
	void check(String cmd) throws IOException {
		if (command(cmd) / 100 != 2)
			throw new IOException(reply);
	}
	/** Enters passive mode, sends cmd and returns the data connection once the server accepted it. */
	Socket openData(String cmd) throws IOException {
		if (command("PASV") != 227)
			throw new IOException(reply);
		Matcher m = PASV.matcher(reply);
		if (!m.find())
			throw new IOException("Bad FTP reply: " + reply);
		// Example: ",19,137" at the end gives port 19 * 256 + 137 = 5001.
		int dataPort = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
		// The address in the reply is ignored: data goes to the host of the control connection.
		Socket data = new Socket();
		data.connect(new InetSocketAddress(socket.getInetAddress(), dataPort), TIMEOUT);
		data.setSoTimeout(TIMEOUT * 2);
		// The data socket is connected before the command is sent; 125 and 150 mean the transfer
		// starts.
		int code = command(cmd);
		if (code != 125 && code != 150) {
			data.close();
			throw new IOException(reply);
		}
		return data;
	}
	/** Sets the transfer type, such as BINARY. */
	public void setType(String type) throws IOException {
		check("TYPE " + type);
	}
	/** Changes the remote folder, creating each missing folder of the path. */
	public void chdir(String path) throws IOException {
		// A leading slash starts from the root; otherwise the path is taken from the current
		// folder.
		if (path.startsWith("/"))
			check("CWD /");
		String[] parts = path.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0)
				continue;
			// A failed CWD is taken as a missing folder: MKD, then CWD again, and a failure of
			// either throws.
			if (command("CWD " + parts[i]) / 100 != 2) {
				check("MKD " + parts[i]);
				check("CWD " + parts[i]);
			}
		}
		// Kept only for toString.
		folder = path;
	}
	/** Creates the folder name inside parent, or inside the current folder if parent is null. */
	public void mkdir(String parent, String name) throws IOException {
		check("MKD " + (parent == null ? name : parent + "/" + name));
	}
	public void delete(String remotePath) throws IOException {
		check("DELE " + remotePath);
	}
	/** Downloads remotePath into the local file localPath. */
	public void get(String localPath, String remotePath) throws IOException {
		Socket data = openData("RETR " + remotePath);
		OutputStream f = new FileOutputStream(localPath);
		try {
			InputStream d = data.getInputStream();
			byte[] b = new byte[8192];
			int k;
			while ((k = d.read(b)) != -1)
				f.write(b, 0, k);
		}
		finally {
			f.close();
			data.close();
		}
		// Read after the data socket is closed: the server sends the closing reply once the data
		// connection ends.
		finishTransfer();
	}
	/** Starts storing remotePath; close the returned stream, then call finishTransfer. */
	OutputStream put(String remotePath) throws IOException {
		// The caller owns the stream; the closing reply comes only after the stream is closed, so
		// finishTransfer must follow.
		return openData("STOR " + remotePath).getOutputStream();
	}
	/** Reads the reply that ends a transfer. */
	void finishTransfer() throws IOException {
		if (readReply() / 100 != 2)
			throw new IOException(reply);
	}
	/** Logs out and closes the connection. */
	public void quit() throws IOException {
		try {
			command("QUIT");
		}
		finally {
			// Closed even when QUIT fails.
			close();
		}
	}
	void close() {
		try {
			// Errors while closing are ignored, since close also runs while another failure is
			// being reported.
			if (socket != null)
				socket.close();
		}
		catch (IOException e) {}
	}
	/** Describes the connection without the password. */
	public String toString() {
		return "FTP " + user + "@" + host + ":" + port + "/" + folder;
	}
}
