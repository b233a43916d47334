/*
 * Points the media library at a Clips folder through the roaming preferences and rebuilds the
 * window's library panel. The first test checks the rows listed, then double-clicks a picture and
 * a sound and polls until each has been added by its own thread. It then drags both rows onto the
 * canvas through the tree's transfer handler and a FileDrop. The picture lands where it is dropped
 * and the sound goes onto the track. The second test double-clicks an Internet shortcut to a
 * missing animation and checks that one error is reported and no progress dialog stays on screen.
 * forgetFolders removes the folder entries after each test.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.t4l.audio.AudioTrack;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JTree;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * A folder of the user's libraries is listed in the window's media library with its
 * pictures and sounds; a double-clicked picture goes onto the current frame under its library
 * name, a sound onto the sound track; dragged onto the canvas, they go in the same way, a picture
 * at the drop point.
 */
public class FRWindowLibraryTest extends WindowTestBase {

	/**
	 * The frame that is current in the first test, set on the event thread.
	 */
	VisualCanvas c;

	/** The tree of the window's library panel. */
	static JTree tree(Container k) {
		// Searches depth first and returns the first JTree found, or null when there is none.
		for (int i = 0; i < k.getComponentCount(); i++) {
			Component x = k.getComponent(i);
			if (x instanceof JTree) return (JTree) x;
			JTree t = x instanceof Container ? tree((Container) x) : null;
			if (t != null) return t;
		}
		return null;
	}

	static File wav(File dir, String name) throws Exception {
		File f = new File(dir, name);
		// 16000 zero bytes of 16-bit mono at 8000 Hz make a one-second silent sound.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, f);
		return f;
	}

	@AfterEach
	void forgetFolders() {
		// Removes every folder set under the libraries key, so no later test sees Clips.
		PreferenceManager.roaming.deleteFamily(LibraryPanel.KEY_DIRECTORIES);
	}

	/** Double-clicks row r of the tree as the AWT would. */
	static void doubleClick(JTree t, int r) {
		Rectangle b = t.getRowBounds(r);
		// A click count of 2 with button 1, 5 pixels into the row and halfway down it, is
		// dispatched straight to the tree's listeners.
		t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, b.x + 5, b.y + b.height / 2, 2, false, MouseEvent.BUTTON1));
	}

	@Test
	void libraryFolderListsItsMediaAndInsertsThem() throws Exception {
		File dir = Files.createTempDirectory("library").toFile();
		final File clips = new File(dir, "Clips");
		clips.mkdir();
		FRWindowAddFramesTest.png(clips, "cat.png", 40, 30, 0xff00ff00);
		wav(clips, "tone.wav");
		Files.write(new File(clips, "notes.txt").toPath(), "not media".getBytes());
		// The key is the libraries key plus ".Clips", and its value is the folder path; the panel
		// shows the folder under that name.
		PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + ".Clips", clips.getPath());

		final JTree[] t = new JTree[1];
		edt(new Step() {
			public void run() {
				w.addFrame(null);
				c = w.getCanvas();
				// The library panel is the second tab on the right.
				FRLibraryPanel lib = (FRLibraryPanel) w.rightTabs.getComponentAt(1);
				lib.buildSpecialFolders();
				t[0] = tree(lib);
				// Only the collapsed Clips folder is listed until it is expanded.
				assertEquals(1, t[0].getRowCount());
				assertEquals("Clips", t[0].getPathForRow(0).getLastPathComponent().toString());
				t[0].expandRow(0);
				// Three rows: the folder, cat and tone. The text file is not listed, and names
				// show without their extensions.
				assertEquals(3, t[0].getRowCount());
				assertEquals("cat", t[0].getPathForRow(1).getLastPathComponent().toString());
				assertEquals("tone", t[0].getPathForRow(2).getLastPathComponent().toString());
				doubleClick(t[0], 1);
				doubleClick(t[0], 2);
			}
		});
		// each item is read on a thread of its own
		AudioTrack track = null;
		// Waits up to 10 s, until the frame has a member and an audio track has appeared under the
		// root.
		for (int i = 0; i < 500 && (c.getRealChildCount() == 0 || track == null); i++) {
			Thread.sleep(20);
			for (int j = 0; j < w.docEditor.root.getRealChildCount(); j++)
				if (w.docEditor.root.getChildAt(j) instanceof AudioTrack) track = (AudioTrack) w.docEditor.root.getChildAt(j);
		}
		assertEquals(1, c.getRealChildCount());
		VisualImage img = (VisualImage) c.getChildAt(0);
		assertEquals(0xff00ff00, img.getBufferedImage().getRGB(1, 1));
		assertEquals("cat", img.getName());
		// The picture is marked as a library member through this property.
		assertEquals("true", img.getValue("library member"));
		assertFalse(img.isLocked());
		// The double-clicked picture is placed with its centre at x 160.
		assertEquals(160, img.getBounds(true).getCenterX(), 1e-6);
		assertEquals(1, track.getAudioEntryCount());
		assertEquals("tone", track.getAudioEntry(0).getName());

		// dragged onto the canvas, the picture goes in at the drop point and the sound onto the track
		edt(new Step() {
			public void run() throws Exception {
				// The canvas point (100, 50) is turned into panel pixels and rounded, since a drop
				// point is whole pixels.
				Point2D q = w.vcp.transformToScreen(new Point2D.Double(100, 50));
				final Point p = new Point((int) Math.round(q.getX()), (int) Math.round(q.getY()));
				DropTarget dt = w.vcp.getContentPanel().getDropTarget();
				for (int r = 1; r <= 2; r++) {
					// A clipboard of its own, so the system clipboard is left alone.
					Clipboard drag = new Clipboard("drag");
					t[0].setSelectionRow(r);
					// Exports the selected row as a file list, which the drop below hands to the
					// canvas's drop target.
					t[0].getTransferHandler().exportToClipboard(t[0], drag, TransferHandler.COPY);
					// A FileDrop whose location is the rounded point p, not the fixed (10, 10).
					dt.drop(new FRWindowDropFilesTest.FileDrop(dt, (List) drag.getData(DataFlavor.javaFileListFlavor)) {
						public Point getLocation() {
							return p;
						}
					});
				}
			}
		});
		// Waits up to 10 s for the second member and the second sound entry.
		for (int i = 0; i < 500 && (c.getRealChildCount() < 2 || track.getAudioEntryCount() < 2); i++)
			Thread.sleep(20);
		img = (VisualImage) c.getChildAt(1);
		assertEquals("cat", img.getName());
		// Checked within one unit because the drop point was rounded to a pixel.
		assertEquals(100, img.getBounds(true).getCenterX(), 1);
		assertEquals(50, img.getBounds(true).getCenterY(), 1);
		assertEquals("tone", track.getAudioEntry(1).getName());
	}

	@Test
	void failedOnlineItemClosesItsProgressDialog() throws Exception {
		File dir = Files.createTempDirectory("library").toFile();
		final File clips = new File(dir, "Clips");
		clips.mkdir();
		// an Internet shortcut to an animation that is not there
		Files.write(new File(clips, "lost.url").toPath(), ("[InternetShortcut]\nURL=" + new File(dir, "lost.fra").toURI() + "\n").getBytes());
		PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES + ".Clips", clips.getPath());
		edt(new Step() {
			public void run() {
				FRLibraryPanel lib = (FRLibraryPanel) w.rightTabs.getComponentAt(1);
				lib.buildSpecialFolders();
				JTree t = tree(lib);
				t.expandRow(0);
				// Two rows: the folder and the shortcut.
				assertEquals(2, t.getRowCount());
				doubleClick(t, 1);
			}
		});
		// the failure is printed once the download has ended
		for (int i = 0; i < 500 && errors.isEmpty(); i++)
			Thread.sleep(20);
		// The failed download is reported exactly once.
		assertEquals(1, errors.size());
		// Cleared, since this failure is the expected one.
		errors.clear();
		edt(new Step() {
			public void run() {
				// No window still showing may hold a FeedbackMonitor.
				Window[] all = Window.getWindows();
				for (int i = 0; i < all.length; i++)
					assertFalse(all[i].isShowing() && FRWindowPreferencesTest.find((Container) all[i], FeedbackMonitor.class, null) != null,
							"the progress dialog is closed");
			}
		});
	}
}
