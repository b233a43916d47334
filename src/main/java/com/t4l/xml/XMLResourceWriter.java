package com.t4l.xml;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * Writes an object as the document XML, xml/document/..., in UTF-8. While it writes, the object
 * adds its binary resources to the manager, which writes them after this entry.
 */
public class XMLResourceWriter implements ResourceWriter {
	final XMLSerializable obj;
	final ResourceManager rm;

	public XMLResourceWriter(XMLSerializable obj, ResourceManager rm) {
		this.obj = obj;
		this.rm = rm;
	}

	public void outputResource(OutputStream out) throws IOException {
		PrintWriter w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
		w.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		w.println("<xml>");
		w.println("<document>");
		obj.writeXML(w, rm);
		w.println("</document>");
		w.println("</xml>");
		if (w.checkError())
			throw new IOException("The document XML could not be written.");
	}

	/** False: a comparison would write the document, and add its resources, twice. */
	public boolean isComparable() {
		return false;
	}
}
