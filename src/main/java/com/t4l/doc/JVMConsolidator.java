package com.t4l.doc;

import com.t4l.error.ErrorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Vector;

/**
 * Keeps one running copy of an application per user. The first copy locks a file in the user's
 * home folder and listens on a loopback port (127.0.0.1 only) whose number it writes beside it.
 * A later copy sends its file arguments there and is told to quit.
 */
public class JVMConsolidator {
	/** Held for the life of the JVM. */
	static FileLock lock;

	/**
	 * Returns true when this is the only running copy (files handed over later are opened through
	 * OpenDocumentManager), false when the arguments were handed to the running copy.
	 */
	public static boolean initialize(Class appClass, String[] args) {
		// The lock and port files are named after the application class's full name, so each
		// application keeps its own pair.
		String base = System.getProperty("user.home") + File.separator + "." + appClass.getName();
		File portFile = new File(base + ".port");
		try {
			// The channel is never closed, because the lock must outlive this method.
			FileChannel ch = new RandomAccessFile(base + ".lock", "rw").getChannel();
			lock = ch.tryLock();
			// Another copy holds the lock. If the hand-over fails, this copy runs on as if it were
			// alone, but without a listener.
			if (lock == null) {
				ch.close();
				return !handOver(portFile, args);
			}
			// Port 0 lets the system pick a free port. The backlog is 10 and the socket takes
			// loopback connections only.
			final ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
			// A port left from an earlier run is removed before the new one is written.
			portFile.delete();
			FileOutputStream out = new FileOutputStream(portFile);
			// The format is the port and a newline; handOver reads the first space-separated field
			// of the first line.
			out.write((server.getLocalPort() + "\n").getBytes("UTF-8"));
			out.close();
			Thread t = new Thread("JVMConsolidator") {
				public void run() {
					while (true) {
						try {
							Vector files = new Vector();
							Socket s = server.accept();
							try {
								// A silent sender times out after 5 seconds. The exception skips
								// openDocuments, so the files read so far are dropped.
								s.setSoTimeout(5000);
								BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
								for (String line; (line = in.readLine()) != null;)
									files.add(new File(line));
							} finally {
								s.close();
							}
							// This runs on the listener thread. With no files, the running copy
							// only brings a window forward.
							OpenDocumentManager.openDocuments((File[]) files.toArray(new File[files.size()]));
						} catch (Exception e) {
							ErrorManager.println(e);
						}
					}
				}
			};
			// A daemon thread, so it does not keep the JVM running.
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return true;
	}

	/** Sends the absolute paths of the non-option arguments; retries while the running copy is still starting. */
	private static boolean handOver(File portFile, String[] args) {
		// 20 tries 250 ms apart give the first copy about 5 seconds to write its port and listen.
		for (int tries = 0; tries < 20; tries++) {
			try {
				BufferedReader r = new BufferedReader(new FileReader(portFile));
				String[] s;
				try {
					// A missing or empty port file throws here and is retried.
					s = r.readLine().split(" ");
				} finally {
					r.close();
				}
				Socket socket = new Socket(InetAddress.getByName("127.0.0.1"), Integer.parseInt(s[0]));
				Writer w = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
				// Options starting with "-" are not sent. Paths are made absolute because the
				// running copy may have another working folder.
				for (int i = 0; i < args.length; i++)
					if (!args[i].startsWith("-")) w.write(new File(args[i]).getAbsolutePath() + "\n");
				w.close();
				socket.close();
				return true;
			} catch (Exception e) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e2) {
					// When interrupted, the hand-over stops and false is returned.
					return false;
				}
			}
		}
		return false;
	}
}
