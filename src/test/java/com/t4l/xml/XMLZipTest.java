package com.t4l.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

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
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A document saved by XMLZipWriter and read by XMLZipReader keeps its tag tree and resources. */
class XMLZipTest {

	static final byte[] DATA = new byte[5000];
	static {
		for (int i = 0; i < DATA.length; i++)
			DATA[i] = (byte)(i * 31 + i / 7);
	}

	static final XMLSerializable DOC = new XMLSerializable() {
		public void writeXML(PrintWriter out, ResourceManager rm) {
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
			out.println("<child><type>audio</type><string> two&#13;\nlines </string></child>");
		}
	};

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
		assertEquals('O', in.read());
		in.close();
		assertEquals("canvas", XMLZipReader.getFileType(f));

		XMLZipReader reader = new XMLZipReader(f, null, null, false, null);
		reader.read();
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new XMLResourceWriter(DOC, new ZipResourceManager()).outputResource(xml);
		XMLTag expected = new XMLParser(new ByteArrayInputStream(xml.toByteArray())).getTags();
		assertEquals(dump(expected), dump(reader.getMainTag()));

		XMLTag doc = reader.getMainTag().getTag("xml").getTag("document");
		assertEquals("Test 1.0 <&>", doc.getTag("string").getValue());
		XMLTag child = doc.getTag("child");
		assertEquals(" two\r\nlines ", child.getTag("string").getValue());
		assertEquals(9, XMLTag.getOffsetFromRoot(child.getTag("type")));
		assertEquals(8, doc.getDescendantCount());
		in = ((URL)reader.resourceMap.get(doc.getTag("resource").getValue())).openStream();
		assertArrayEquals(DATA, in.readAllBytes());
		in.close();
	}
}
