package com.t4l.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into an XMLTag tree. The root returned is unnamed; its child is the
 * document's top element. Attributes are ignored. A tag with children keeps its text trimmed,
 * or null when blank; a leaf keeps its text as is.
 */
public class XMLParser {
	private final XMLTag root = new XMLTag(null);

	/** Reads the stream to the end of the document without closing it. */
	public XMLParser(InputStream in) throws IOException {
		parse(new FilterInputStream(in) {
			public void close() { }
		});
	}

	public XMLParser(File file) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			parse(in);
		} finally {
			in.close();
		}
	}

	public XMLTag getTags() {
		return root;
	}

	private void parse(InputStream in) throws IOException {
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.newSAXParser().parse(in, new DefaultHandler() {
				XMLTag current = root;
				Stack text = new Stack();

				public void startElement(String uri, String local, String qName, Attributes a) {
					current = current.addTag(qName);
					text.push(new StringBuffer());
				}

				public void characters(char[] ch, int start, int length) {
					if (!text.empty())
						((StringBuffer)text.peek()).append(ch, start, length);
				}

				public void endElement(String uri, String local, String qName) {
					String s = text.pop().toString();
					if (current.getTagCount() > 0) {
						s = s.trim();
						if (s.length() == 0)
							s = null;
					}
					current.value = s;
					current = current.parent;
				}
			});
		} catch (SAXException ex) {
			IOException e = new IOException(ex.getMessage());
			e.initCause(ex);
			throw e;
		} catch (javax.xml.parsers.ParserConfigurationException ex) {
			throw new RuntimeException(ex);
		}
	}
}
