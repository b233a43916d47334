package com.obberex;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A small XML document read as key/value pairs: an element with a "key" or "name" attribute gives
 * that key and its "value" attribute or its text; any other element without child elements gives
 * its tag name and its text. The stream is read to its end and left open (it may be one entry of
 * a zip).
 */
public class XMLDoc {
	Hashtable table = new Hashtable();

	public XMLDoc(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Turns off loading an external DTD; this feature name is the Apache parser's, and a
			// parser without it throws, which reaches the caller as an IOException.
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// close() does nothing, so parsing cannot close the underlying stream.
			read(f.newDocumentBuilder().parse(new FilterInputStream(in) {
				public void close() {
				}
			}).getDocumentElement());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e.toString());
		}
	}

	void read(Element e) {
		NodeList l = e.getChildNodes();
		boolean leaf = true;
		// Children are read first, so a parent's own key overwrites a child's entry of the same
		// key.
		for (int i = 0; i < l.getLength(); i++) {
			if (l.item(i) instanceof Element) {
				leaf = false;
				read((Element) l.item(i));
			}
		}
		// DOM gives an empty string for a missing attribute, so an empty key means neither
		// attribute is set.
		String key = e.hasAttribute("key") ? e.getAttribute("key") : e.getAttribute("name");
		if (key.length() > 0)
			table.put(key, e.hasAttribute("value") ? e.getAttribute("value") : e.getTextContent().trim());
		else if (leaf)
			table.put(e.getTagName(), e.getTextContent().trim());
	}

	public Hashtable getHashtable() {
		return table;
	}
}
