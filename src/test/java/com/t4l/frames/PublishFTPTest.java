/*
 * Publishes a window's frames as web pages over FTP to the in-process server of FTPTest, then
 * checks the uploaded files by name and content. Each publish starts a server session on its own
 * thread, calls FRWindow.publish on the event thread, finds the showing FTP connection dialog,
 * fills its text fields and presses its default button, then waits for the session to end. The
 * server's file table carries over between sessions, so a second publish after undoing one frame
 * shows that the stale page is deleted.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.io.ftp.FTPFileDialog;
import com.t4l.io.ftp.FTPTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * A window's frames published as web pages over FTP (FRWindow.publish with FTPHTMLWriter)
 * to the tiny server of FTPTest on 127.0.0.1; publishing again removes the pages left over.
 */
public class PublishFTPTest extends WindowTestBase {
	/**
	 * Shared by both publish sessions; it maps each uploaded path to its content, so what the
	 * first session stored is still there for the second session to delete.
	 */
	final FTPTest server = new FTPTest();

	/**
	 * Collects every JTextField under c depth-first in component order; publish fills the first
	 * four found, in that order, so a change to the dialog's layout changes which field gets which
	 * answer.
	 */
	static void fields(Container c, Vector v) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component k = c.getComponent(i);
			if (k instanceof JTextField) v.add(k);
			else if (k instanceof Container) fields((Container) k, v);
		}
	}

	/** Publishes the window's frames, answering the connection dialog, and waits for the session to end. */
	void publish(final ServerSocket socket) throws Exception {
		// serve accepts one connection and runs until QUIT, so it runs on its own thread and must
		// be started before publish connects.
		Thread session = new Thread() {
			public void run() {
				try {
					server.serve(socket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		session.start();
		edt(new Step() {
			public void run() {
				w.publish(true);
			}
		});
		// Polls every 20 ms, up to 250 times (about 5 seconds), for a showing FTPFileDialog.
		FTPFileDialog d = null;
		for (int i = 0; i < 250 && d == null; i++) {
			Thread.sleep(20);
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++)
				if (all[j] instanceof FTPFileDialog && all[j].isShowing()) d = (FTPFileDialog) all[j];
		}
		assertNotNull(d, "the FTP connection dialog");
		final FTPFileDialog dialog = d;
		edt(new Step() {
			public void run() {
				Vector f = new Vector();
				fields(dialog.getContentPane(), f);
				// Host and port are joined by a colon, the port taken from the listening socket;
				// the password must match the one serve accepts, or the login gets 530.
				String[] answers = { "127.0.0.1:" + socket.getLocalPort(), "me", "secret", "site" };
				for (int i = 0; i < answers.length; i++)
					((JTextField) f.get(i)).setText(answers[i]);
				dialog.getRootPane().getDefaultButton().doClick();
			}
		});
		// Waits at most 10 seconds; a session still alive means the client never sent QUIT, and
		// the test fails.
		session.join(10000);
		assertFalse(session.isAlive());
	}

	@Test
	void framesPublishedOverFTP() throws Exception {
		// Port 0 picks a free port and a backlog of 1 fits the single connection each session
		// takes; the same socket serves both publishes.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		edt(new Step() {
			public void run() {
				w.setVisible(true);
				w.addFrame(null);
				w.addFrame(null);
			}
		});
		publish(socket);
		// Two frames give two pages and one picture file, while site_files.map lists what was
		// uploaded but not itself.
		assertEquals(new TreeSet(Arrays.asList("index.html", "page2.html", "media/frame1.png", "media/site_files.map")),
				new TreeSet(server.files.keySet()));
		String index = (String) server.files.get("index.html");
		assertTrue(index.contains("<img src=\"media/frame1.png\" width=\"320\" height=\"240\">"), index);
		assertTrue(index.contains("<a href=\"page2.html\">"), index);
		// The server stores uploads as UTF-8 text, so only the ASCII letters of the PNG signature
		// are searched for.
		assertTrue(((String) server.files.get("media/frame1.png")).contains("PNG"));
		assertEquals(new TreeSet(Arrays.asList("index.html", "page2.html", "media/frame1.png")),
				new TreeSet(Arrays.asList(((String) server.files.get("media/site_files.map")).split("\r?\n"))));

		// with one frame left, the second page is deleted from the server
		w.actionManager.undo();
		// The undo takes back the second addFrame, leaving one frame.
		assertEquals(1, w.getCanvases().length);
		publish(socket);
		// page2.html is gone because the second publish sent DELE for it, which removes it from
		// the server's table.
		assertEquals(new TreeSet(Arrays.asList("index.html", "media/frame1.png", "media/site_files.map")),
				new TreeSet(server.files.keySet()));
		assertFalse(((String) server.files.get("index.html")).contains("<a href"));
		socket.close();
	}
}
