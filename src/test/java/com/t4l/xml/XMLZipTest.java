/*
 * Saves documents with XMLZipWriter to temporary files and reads them back with XMLZipReader. The
 * tag tree and resource bytes must survive unchanged, and named preview resources must be dropped
 * on read. A save whose temporary copy vanishes before the rename must fail and leave no file, and
 * a cancelled read must let go of the file under both values of OSTricks.usingMac. DOC is the
 * document shared by most of the tests: it registers one comparable resource and writes escaped
 * text, a carriage-return entity and a nested child.
 */
package com.t4l.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.frames.WindowTestBase;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileLock;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A document saved by XMLZipWriter and read by XMLZipReader keeps its tag tree and resources. */
class XMLZipTest {

	/**
	 * The 5000 bytes follow a fixed formula, so they are not all alike, and the byte-for-byte
	 * check catches a mismatch at any position.
	 */
	static final byte[] DATA = new byte[5000];
	static {
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte)(i * 31 + i / 7);
	}

	static final XMLSerializable DOC = new XMLSerializable() {
		public void writeXML(PrintWriter out, ResourceManager rm) {
			// The name returned here, not "a.png", goes into the resource tag, and the reader's
			// resourceMap is looked up by that same name.
			String name = rm.addUniqueResource("a.png", new ResourceWriter() {
				public void outputResource(OutputStream out) throws java.io.IOException {
					out.write(DATA);
				}
				public boolean isComparable() {
					return true;
				}
			});
			out.println("<type>canvas</type><key>creator</key><string>Test 1.0 &lt;&amp;&gt;</string>");
			out.println("<key>image</key><resource>" + name + "</resource>");
			// The &#13; entity plus the literal newline must read back as "\r\n", and the leading
			// and trailing spaces must be kept.
			out.println("<child><type>audio</type><string> two&#13;\nlines </string></child>");
		}
	};

	/**
	 * Prints a tag tree as text through XMLUtils, so two trees can be compared with assertEquals
	 * and a difference shows in the failure message.
	 */
	static String dump(XMLTag t) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		XMLUtils.println(new PrintStream(b), t, " ");
		return b.toString();
	}

	@Test
	void roundTrip(@TempDir File dir) throws Exception {
		File f = new File(dir, "doc.fra");
		new XMLZipWriter(f, DOC).run();
		InputStream in = new FileInputStream(f);
		// The saved file must start with the byte 'O'; the cancellation test checks the same byte.
		assertEquals('O', in.read());
		in.close();
		assertEquals("canvas", XMLZipReader.getFileType(f));

		XMLZipReader reader = new XMLZipReader(f, null, null, false, null);
		reader.read();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The expected tree comes from writing DOC's XML through XMLResourceWriter with a new
		// ZipResourceManager and parsing it. The whole dump must equal the reader's main tag.
		new XMLResourceWriter(DOC, new ZipResourceManager()).outputResource(xml);
		XMLTag expected = new XMLParser(new ByteArrayInputStream(xml.toByteArray())).getTags();
		assertEquals(dump(expected), dump(reader.getMainTag()));

		XMLTag doc = reader.getMainTag().getTag("xml").getTag("document");
		assertEquals("Test 1.0 <&>", doc.getTag("string").getValue());
		XMLTag child = doc.getTag("child");
		assertEquals(" two\r\nlines ", child.getTag("string").getValue());
		assertEquals(9, XMLTag.getOffsetFromRoot(child.getTag("type")));
		// Document holds type, key, string, key, resource and child, and child holds type and
		// string: eight descendants in all.
		assertEquals(8, doc.getDescendantCount());
		in = ((URL)reader.resourceMap.get(doc.getTag("resource").getValue())).openStream();
		// The URL stored under the resource's name must yield exactly DATA.
		assertArrayEquals(DATA, in.readAllBytes());
		in.close();
	}

	/** Writes the bytes given, as the program writes a picture. */
	static ResourceWriter bytes(final byte[] b) {
		return new ResourceWriter() {
			public void outputResource(OutputStream out) throws java.io.IOException {
				out.write(b);
			}
			public boolean isComparable() {
				return true;
			}
		};
	}

	/** Both previews, written one after the other as a page writes them, are left out when read. */
	@Test
	void previewsLeftOut(@TempDir File dir) throws Exception {
		File f = new File(dir, "page.fra");
		new XMLZipWriter(f, new XMLSerializable() {
			public void writeXML(PrintWriter out, ResourceManager rm) {
				out.println("<type>canvas</type>");
				out.println("<key>preview</key><resource>" + rm.addUniqueResource("preview.png", bytes(new byte[] { 1 })) + "</resource>");
				out.println("<key>large_preview</key><resource>" + rm.addUniqueResource("large_preview.png", bytes(new byte[] { 2, 3 })) + "</resource>");
				out.println("<key>creator</key><string>Test</string>");
			}
		}).run();
		// The names to leave out are given in the reverse of the order in which they were written.
		XMLZipReader reader = new XMLZipReader(f, null, new String[] { "large_preview.png", "preview.png" }, false, null);
		reader.read();
		XMLTag doc = reader.getMainTag().getTag("xml").getTag("document");
		assertFalse(dump(doc).contains("preview"), dump(doc));
		// Once both preview keys and their resources are dropped, only type, key and string
		// remain, and the resource map is empty.
		assertEquals(3, doc.getTagCount());
		assertEquals(0, reader.resourceMap.size());
	}

	/** A save whose copy cannot be renamed over the deleted file says so. */
	@Test
	void failedReplaceReported(@TempDir final File dir) throws Exception {
		File f = new File(dir, "doc.fra");
		new XMLZipWriter(f, DOC).run();
		// The lock covers the whole file and keeps its validity in a field, so release() only
		// flips that field and deletes the ~~~ files.
		FileLock lock = new FileLock(new RandomAccessFile(f, "rw").getChannel(), 0, Long.MAX_VALUE, false) {
			boolean valid = true;
			public boolean isValid() {
				return valid;
			}
			public void release() {
				valid = false;
				// the copy beside the file is gone by the time it is to be renamed
				File[] all = dir.listFiles();
				for (int i = 0; i < all.length; i++)
					if (all[i].getName().startsWith("~~~"))
						all[i].delete();
			}
		};
		try {
			// The writer is handed this lock, and its release() is what removes the copy the
			// writer made.
			new XMLZipWriter(f, DOC, true, lock).run();
			fail("the save reported success");
		} catch (RuntimeException e) {
			// Besides the failure being reported, the original file must already be deleted, so
			// nothing is left under f.
			assertFalse(f.exists());
		}
	}

	/** A cancelled read closes the file (and puts its first byte back), by either way of reading. */
	@Test
	void cancelledReadLetsGo(@TempDir File dir) throws Exception {
		File f = new File(dir, "doc.fra");
		new XMLZipWriter(f, DOC).run();
		Cancellable cancelled = new Cancellable() {
			public boolean isCancelled() {
				return true;
			}
		};
		// usingMac is a static flag changed by the loop, so it is saved here and restored in the
		// finally block.
		boolean mac = OSTricks.usingMac;
		try {
			for (int i = 0; i < 2; i++) {
				// The first pass runs with usingMac true and the second with it false, so both
				// ways of reading are cancelled.
				OSTricks.usingMac = i == 0;
				try {
					new XMLZipReader(f, null, null, false, cancelled).read();
					fail("not cancelled");
				} catch (UserCancelledException e) {
				}
				InputStream in = new FileInputStream(f);
				assertEquals('O', in.read());
				in.close();
				assertFalse(WindowTestBase.isOpen(f), "still open, mac " + OSTricks.usingMac);
			}
		} finally {
			OSTricks.usingMac = mac;
		}
	}
}
