/*
 * Builds a folder of two PNGs, a text file and an unreadable .png, plus a destination that already
 * holds red.jpg, then fills the batch converter's source, destination and format fields and clicks
 * Convert on the event thread. The report dialog is found by polling the open windows, its text is
 * read, and both dialogs are closed. The checks cover the report wording, the numbered name given
 * when a file name is already taken, the untouched existing file and the source folder stored in
 * the roaming preferences.
 */
package com.t4l.ba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The batch converter dialog, driven through its fields and Convert button, turns a folder of PNGs into JPEGs. */
public class SimpleBatchConverterTest {
	/**
	 * Created and driven on the event thread; read afterwards from the test thread.
	 */
	SimpleBatchConverter d;
	/**
	 * Stays null until the polling loop finds the report.
	 */
	JOptionPane report;

	/**
	 * Fills all 200 pixels of the 20 by 10 image: i % 20 is the column and i / 20 the row, so i =
	 * 45 paints (5, 2).
	 */
	static void png(File f, Color c) throws Exception {
		BufferedImage bi = new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 200; i++)
			bi.setRGB(i % 20, i / 20, c.getRGB());
		ImageIO.write(bi, "png", f);
	}

	/** The option pane of the showing dialog titled title, or null. */
	static JOptionPane showingPane(String title) {
		// A dialog counts only if it is showing, has the given title and holds a JOptionPane as
		// the first component of its content pane.
		Window[] w = Window.getWindows();
		for (int i = 0; i < w.length; i++)
			if (w[i].isShowing() && w[i] instanceof JDialog && title.equals(((JDialog) w[i]).getTitle())
					&& ((JDialog) w[i]).getContentPane().getComponent(0) instanceof JOptionPane)
				return (JOptionPane) ((JDialog) w[i]).getContentPane().getComponent(0);
		return null;
	}

	/** The text of the first text area in c. */
	static String textOf(Container c) {
		// Depth-first search, so a text area nested inside an earlier child wins over one that
		// comes later.
		for (int i = 0; i < c.getComponentCount(); i++) {
			if (c.getComponent(i) instanceof JTextArea) return ((JTextArea) c.getComponent(i)).getText();
			if (c.getComponent(i) instanceof Container) {
				String s = textOf((Container) c.getComponent(i));
				if (s != null) return s;
			}
		}
		return null;
	}

	@Test
	void convertsAFolderOfPngsToJpeg() throws Exception {
		// The converter stores its source folder in the roaming store, which the last assertion
		// reads back.
		if (PreferenceManager.roaming == null) PreferenceManager.initialize("Frames Test.pref", null);
		ImageUtilities.initialize(true);
		final File in = Files.createTempDirectory("bc-in").toFile(), out = Files.createTempDirectory("bc-out").toFile();
		png(new File(in, "red.png"), Color.red);
		png(new File(in, "green.png"), Color.green);
		FileWriter notes = new FileWriter(new File(in, "notes.txt"));
		notes.write("not a picture");
		notes.close();
		// a picture that cannot be read is reported and gives no file
		Files.copy(new File(in, "notes.txt").toPath(), new File(in, "broken.png").toPath());
		// a name already taken in the destination gets a number
		png(new File(out, "red.jpg"), Color.black);

		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				d = new SimpleBatchConverter(null, "Batch", "Welcome");
				d.source.setText(in.getAbsolutePath());
				d.dest.setText(out.getAbsolutePath());
				d.format.setSelectedItem("JPG");
				d.convert.doClick();
			}
		});
		// Up to 200 tries 50 ms apart, roughly ten seconds, each lookup done on the event thread.
		for (int i = 0; i < 200 && report == null; i++) {
			Thread.sleep(50);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					report = showingPane("Batch");
				}
			});
		}
		assertNotNull(report, "the report is shown");
		// Read before the report is closed.
		String text = textOf(report);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				report.setValue("Close");
				d.dispose();
			}
		});
		// Three pictures are counted, red, green and broken, while notes.txt is not counted.
		assertEquals("2 of 3 pictures were converted.\nNot converted: broken.png (The file \"broken.png\" could not be read as an image.)", text);

		// red.jpg was already taken, so the converted red picture becomes "red 2.jpg"; the colour
		// check leaves room for JPEG loss.
		BufferedImage red = ImageIO.read(new File(out, "red 2.jpg"));
		assertEquals(20, red.getWidth());
		assertTrue((red.getRGB(10, 5) >> 16 & 255) > 200 && (red.getRGB(10, 5) & 255) < 60);
		// The black file that was there first is left as it was.
		assertEquals(0xff000000, ImageIO.read(new File(out, "red.jpg")).getRGB(10, 5));
		assertNotNull(ImageIO.read(new File(out, "green.jpg")));
		assertFalse(new File(out, "notes.jpg").exists());
		// red.jpg, red 2.jpg and green.jpg.
		assertEquals(3, out.list().length);
		assertEquals(in.getAbsolutePath(), PreferenceManager.roaming.getString("batchconverter.source", null));
	}
}
