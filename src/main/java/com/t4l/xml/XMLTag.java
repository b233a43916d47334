package com.t4l.xml;

import java.io.File;
import java.util.Vector;

/**
 * One element of a document XML tree: a name, a text value and child tags in document order.
 * A tag with children has a null value unless it holds non-blank text besides them.
 */
public class XMLTag {
	String name;
	String value;
	XMLTag parent;
	final Vector children = new Vector();

	/** The name is null for the unnamed root that XMLParser returns. */
	XMLTag(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/** Appends a new child tag and returns it. */
	XMLTag addTag(String name) {
		XMLTag t = new XMLTag(name);
		t.parent = this;
		children.add(t);
		return t;
	}

	public int getTagCount() {
		return children.size();
	}

	public XMLTag getTag(int i) {
		return (XMLTag)children.get(i);
	}

	/** The first child with this name, or null. */
	public XMLTag getTag(String name) {
		for (int i = 0; i < children.size(); i++) {
			XMLTag t = (XMLTag)children.get(i);
			if (name.equals(t.name))
				return t;
		}
		return null;
	}

	public void removeTag(int i) {
		((XMLTag)children.remove(i)).parent = null;
	}

	/** The number of all tags below this one. */
	public int getDescendantCount() {
		int n = children.size();
		for (int i = 0; i < children.size(); i++)
			n += ((XMLTag)children.get(i)).getDescendantCount();
		return n;
	}

	/** The tag's position in document order, counting from its root at 0. */
	public static int getOffsetFromRoot(XMLTag tag) {
		int offset = 0;
		for (XMLTag t = tag; t.parent != null; t = t.parent) {
			offset++;
			Vector v = t.parent.children;
			for (int i = v.indexOf(t) - 1; i >= 0; i--)
				offset += 1 + ((XMLTag)v.get(i)).getDescendantCount();
		}
		return offset;
	}

	/**
	 * Turns every "file" tag's path into an absolute path. A relative path is taken from the
	 * document's folder; a missing absolute path is looked for there by its name. Returns the
	 * paths that name no existing file.
	 */
	public String[] resolveFiles(File documentFile) {
		Vector missing = new Vector();
		resolveFiles(documentFile.getAbsoluteFile().getParentFile(), missing);
		return (String[])missing.toArray(new String[missing.size()]);
	}

	private void resolveFiles(File dir, Vector missing) {
		if ("file".equals(name) && value != null && value.length() > 0) {
			File f = new File(value);
			if (!f.isAbsolute())
				f = new File(dir, value);
			else if (!f.exists())
				f = new File(dir, f.getName());
			if (f.exists())
				value = f.getAbsolutePath();
			else
				missing.add(value);
		}
		for (int i = 0; i < children.size(); i++)
			((XMLTag)children.get(i)).resolveFiles(dir, missing);
	}
}
