package com.t4l.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.frames.FRWindowCaptureTest;
import com.t4l.io.export.ExportDialog;
import com.t4l.io.export.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A frame exported as a still PNG, JPEG and PICT through ImageUtilities.writeImage, and read back;
 * the export dialog closed by its close button exports nothing.
 */
public class ImageExportTest {

	/** Whether each channel of rgb is within 24 of expected. */
	static boolean near(int expected, int rgb) {
		// Compares blue, green and red and ignores alpha. The slack of 24 per channel absorbs
		// JPEG's lossy compression.
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((expected >> shift & 255) - (rgb >> shift & 255)) > 24) return false;
		return true;
	}

	@Test
	void frameWrittenAsPngAndJpeg() throws Exception {
		if (PreferenceManager.roaming == null) PreferenceManager.initialize("Frames Test.pref", null);
		VisualCanvas page = new VisualCanvas(Color.red, 64, 48);
		VisualShape square = new VisualShape(new Rectangle(8, 8, 24, 24), true);
		square.setFill(Color.blue);
		page.add(square, false);
		File dir = Files.createTempDirectory("export").toFile();

		// PNG keeps the page transparent (pref pngimagetoolkit.transparency, default true) and the shape
		File png = new File(dir, "frame.png");
		// Null means the image was written; a failed write comes back non-null, as the /dev/full
		// case shows.
		assertNull(ImageUtilities.writeImage(page, png, "png", ""));
		BufferedImage bi = ImageIO.read(png);
		assertEquals(64, bi.getWidth());
		assertEquals(48, bi.getHeight());
		// (20, 20) lies inside the square from 8 to 32, so it is opaque blue.
		assertEquals(0xff0000ff, bi.getRGB(20, 20));
		// (50, 40) lies outside the square; only the page shows there, and it is fully
		// transparent.
		assertEquals(0, bi.getRGB(50, 40) >>> 24);
		assertTrue(page.isFillActive(), "the page fill is switched back on");

		File jpg = new File(dir, "frame.jpg");
		assertNull(ImageUtilities.writeImage(page, jpg, "jpg", ""));
		bi = ImageIO.read(jpg);
		assertEquals(64, bi.getWidth());
		// JPEG has no alpha, so the red page fill shows where the PNG was transparent.
		assertTrue(near(0x0000ff, bi.getRGB(20, 20)), Integer.toHexString(bi.getRGB(20, 20)));
		assertTrue(near(0xff0000, bi.getRGB(50, 40)), Integer.toHexString(bi.getRGB(50, 40)));

		// PICT is read back through the program's own readers, as a picture added to a frame is
		File pct = new File(dir, "frame.pct");
		assertNull(ImageUtilities.writeImage(page, pct, "pct", ""));
		bi = ImageUtilities.createBufferedImage(pct);
		assertEquals(64, bi.getWidth());
		assertEquals(0xff0000ff, bi.getRGB(20, 20));

		// a PICT that cannot be written (the disk is full) is reported, not taken for done
		assertNotNull(ImageUtilities.writeImage(page, new File("/dev/full"), "pct", ""));
	}

	/** The first showing window of class c, waited for up to ms milliseconds; null if none shows. */
	static Window showing(Class c, int ms) throws Exception {
		// Polls every 20 ms, so ms / 20 tries; 5000 gives 250.
		for (int i = 0; i < ms / 20; i++) {
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++)
				if (c.isInstance(all[j]) && all[j].isShowing()) return all[j];
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	void exportDialogClosedByItsCloseButtonExportsNothing() throws Exception {
		if (PreferenceManager.roaming == null) PreferenceManager.initialize("Frames Test.pref", null);
		final JFrame parent = new JFrame();
		final VisualCanvas page = new VisualCanvas(Color.red, 64, 48);
		final Vector results = new Vector();
		// Queued with invokeLater, not invokeAndWait, so the test thread stays free to find and
		// press the dialogs while export runs.
		Runnable export = new Runnable() {
			public void run() {
				results.add(Boolean.valueOf(ExportDialog.export(parent, page)));
			}
		};
		// Export pressed, then the save dialog closed without a name
		SwingUtilities.invokeLater(export);
		final Window ex = showing(ExportDialog.class, 5000);
		assertNotNull(ex);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Pressed on the event thread but from invokeLater, since the press opens the save
				// dialog that the test thread must then find.
				FRWindowCaptureTest.button(ex, Messages.getString("ExportDialog.ExportButton")).doClick();
			}
		});
		final Window[] files = { showing(FileDialog.class, 5000) };
		assertNotNull(files[0]);
		// as its Cancel button does
		Runnable close = new Runnable() {
			public void run() {
				((FileDialog) files[0]).setFile(null);
				files[0].dispose();
			}
		};
		SwingUtilities.invokeAndWait(close);
		// Waits up to 250 × 20 ms = 5 s for export to return.
		for (int i = 0; i < 250 && results.size() < 1; i++)
			Thread.sleep(20);
		assertEquals("[false]", results.toString());

		// the same frame's dialog again, closed by its close button, asks for no file
		SwingUtilities.invokeLater(export);
		// The second export shows the same dialog window again.
		assertEquals(ex, showing(ExportDialog.class, 5000));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				ex.dispatchEvent(new WindowEvent(ex, WindowEvent.WINDOW_CLOSING));
			}
		});
		// A short wait, since no save dialog should appear. If one does, it is closed before the
		// assertion fails, so it is not left open.
		files[0] = showing(FileDialog.class, 1000);
		if (files[0] != null) SwingUtilities.invokeAndWait(close);
		assertFalse(files[0] != null, "a save dialog opened");
		for (int i = 0; i < 250 && results.size() < 2; i++)
			Thread.sleep(20);
		assertEquals("[false, false]", results.toString());
	}
}
