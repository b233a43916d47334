/*
 * Publishes an array of frames as linked web pages into a folder through FileHTMLWriter, one
 * FRWindow.FramePage per frame, then checks the pages, the pictures and the site_files.map list
 * written under media. A second publish into the same folder with fewer frames removes the files
 * listed by the earlier map, while a map entry that leads outside the folder leaves its target in
 * place.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.html.FileHTMLWriter;
import com.t4l.html.HTMLExporter;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** A window's frames published as web pages to a folder, as FRWindow.publish drives FileHTMLWriter. */
public class PublishHTMLTest {

	/**
	 * Each page gets the whole array and its own index so it can link to its neighbours; any
	 * non-fatal error from the writer fails the test and prints the list.
	 */
	static void publish(File root, VisualCanvas[] c) throws Exception {
		FileHTMLWriter w = new FileHTMLWriter(null, root);
		assertTrue(w.isWriting());
		HTMLExporter[] pages = new HTMLExporter[c.length];
		for (int i = 0; i < c.length; i++)
			pages[i] = new FRWindow.FramePage(c, i);
		w.write(pages, null);
		assertTrue(w.getNonFatalErrors().isEmpty(), w.getNonFatalErrors().toString());
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	void framesPublishedAsPagesToAFolder() throws Exception {
		// Three 40 by 30 frames: the first and third share the red fill, so their pictures match
		// and only two picture files are written.
		VisualCanvas[] c = { new VisualCanvas(Color.red, 40, 30), new VisualCanvas(Color.blue, 40, 30),
				new VisualCanvas(Color.red, 40, 30) };
		// The ampersand checks that the name is escaped in the page title.
		c[0].setName("First & best");
		File parent = Files.createTempDirectory("publish").toFile(), root = new File(parent, "site");
		publish(root, c);

		String index = read(new File(root, "index.html"));
		assertTrue(index.contains("<title>First &amp; best</title>"), index);
		assertTrue(index.contains("<img src=\"media/frame1.png\" width=\"40\" height=\"30\">"), index);
		assertTrue(index.contains("<a href=\"page2.html\">"), index);
		assertTrue(read(new File(root, "page2.html")).contains("<a href=\"index.html\">"));
		// the third frame looks like the first, so its page shares the first picture
		assertTrue(read(new File(root, "page3.html")).contains("<img src=\"media/frame1.png\""));
		// The centre pixel of each picture is the frame's fill colour.
		assertEquals(0xffff0000, ImageIO.read(new File(root, "media/frame1.png")).getRGB(20, 15));
		assertEquals(0xff0000ff, ImageIO.read(new File(root, "media/frame2.png")).getRGB(20, 15));
		// Five entries: three pages and two pictures, since the third page reuses frame1.png.
		List map = Arrays.asList(read(new File(root, "media/site_files.map")).split("\n"));
		assertEquals(5, map.size(), map.toString());
		assertTrue(map.containsAll(Arrays.asList("index.html", "page2.html", "page3.html", "media/frame1.png", "media/frame2.png")));

		// publishing again with one frame removes the old pages and pictures, but only inside the folder
		// (which the folder dialog does not take for a locked file)
		assertFalse(MiscIO.isFileLocked(root));
		File outside = new File(parent, "outside.txt");
		new FileWriter(outside).close();
		// Opened in append mode to add an entry that climbs out of the site folder; the last
		// check, that outside.txt still exists, shows the cleanup leaves it alone.
		FileWriter mapOut = new FileWriter(new File(root, "media/site_files.map"), true);
		mapOut.write("../outside.txt\n");
		mapOut.close();
		// With only the blue frame, index.html now shows it as frame1.png, and page2, page3 and
		// frame2.png from the earlier map are removed.
		publish(root, new VisualCanvas[] { c[1] });
		assertEquals(Arrays.asList("index.html", "media"), Arrays.asList(sorted(root.list())));
		assertEquals(Arrays.asList("frame1.png", "site_files.map"), Arrays.asList(sorted(new File(root, "media").list())));
		assertEquals(0xff0000ff, ImageIO.read(new File(root, "media/frame1.png")).getRGB(20, 15));
		assertFalse(read(new File(root, "index.html")).contains("<a href"));
		assertTrue(outside.exists());
	}

	/**
	 * Sorts in place and returns the same array, because File.list gives names in no set order.
	 */
	static String[] sorted(String[] s) {
		Arrays.sort(s);
		return s;
	}
}
