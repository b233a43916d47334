package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.PrintWriter;

/**
 * An object saved as document XML. XMLResourceWriter has the root write the content of the
 * "document" tag; a node writes each child node inside a "child" tag the same way.
 */
public interface XMLSerializable {
	/**
	 * Writes this object's tags (its "type" tag, key/value tag pairs and children) without an
	 * enclosing tag. Binary data is added to rm, and the name rm returns is written as a
	 * "resource" value.
	 */
	public void writeXML(PrintWriter out, ResourceManager rm);
}
