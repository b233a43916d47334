package com.t4l.tree;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.util.TreeNodeComparator;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Base of the document tree nodes: children in a Vector, a parent, a selected flag, an ID unique
 * in the document, persistent values (saved in the XML as consecutive key/value tags) and
 * transient values (never saved, not serialized, not cloned).
 * <p>A node's XML tag holds a <code>type</code> tag, its key/value pairs, whatever a subclass
 * adds, and a <code>child</code> tag for each child. XML constructors call
 * {@link #loadKeys(XMLTag, Hashtable)}; subclasses extend {@link #writeXML(PrintWriter, ResourceManager)}.
 */
public abstract class VectorSelectableNode implements SelectableTreeNode, SurveyableNode, XMLSerializable, Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all nodes; only nextID changes it, under the class lock.
	 */
	private static long lastID = 0;

	protected Vector children = new Vector();
	protected Hashtable values = new Hashtable();
	private long id = nextID(0);
	/**
	 * Not serialized: readObject restores parent, and the flag, transient values and listeners
	 * start empty.
	 */
	private transient MutableTreeNode parent;
	private transient boolean selected;
	private transient Hashtable transientValues;
	private transient PropertyChangeSupport listeners;

	public VectorSelectableNode() { }

	/** Returns a new ID above every ID given or requested so far (and above min). */
	private static synchronized long nextID(long min) {
		// lastID is raised to at least min; e.g. with lastID 5, requestID(40) leaves lastID at 41,
		// so the next new node gets 42.
		lastID = Math.max(lastID, min) + 1;
		return lastID;
	}

	/** The name written as this node's XML <code>type</code>, e.g. "canvas". */
	public abstract String getXMLObjectType();

	// TreeNode / MutableTreeNode

	/** Returns null past the last child. */
	public TreeNode getChildAt(int i) {
		// A negative index still throws from Vector.get.
		return i < children.size() ? (TreeNode) children.get(i) : null;
	}

	/** The children shown in trees; subclasses may hide some. getRealChildCount() is the true count. */
	public int getChildCount() {
		return children.size();
	}

	public int getRealChildCount() {
		return children.size();
	}

	public TreeNode getParent() {
		return parent;
	}

	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean isLeaf() {
		return getChildCount() == 0;
	}

	public Enumeration children() {
		Vector v = new Vector();
		// Only the first getChildCount() children, so hidden children stay hidden; the copy lets
		// the caller change the tree while enumerating.
		for (int i = 0; i < getChildCount(); i++)
			v.add(children.get(i));
		return v.elements();
	}

	/** Inserts child at index, first taking it from its old parent. */
	public void insert(MutableTreeNode child, int index) {
		// Removing first keeps a node in one children list only; when the old parent is this node,
		// index counts in the list after that removal.
		if (child.getParent() != null)
			child.removeFromParent();
		children.insertElementAt(child, index);
		child.setParent(this);
	}

	public void add(MutableTreeNode child) {
		// A child already here is taken out first, which shortens the list by one; size() would
		// then be past the end and throw.
		insert(child, child.getParent() == this ? children.size() - 1 : children.size());
	}

	public void addAll(Vector v) {
		for (int i = 0; i < v.size(); i++)
			add((MutableTreeNode) v.get(i));
	}

	/** Replaces all children with the first count nodes. */
	public void replaceAll(TreeNode[] nodes, int count) {
		// Taking from the end avoids shifting; each removed child gets a null parent.
		while (children.size() > 0)
			remove(children.size() - 1);
		for (int i = 0; i < count; i++)
			add((MutableTreeNode) nodes[i]);
	}

	public void remove(int index) {
		((MutableTreeNode) children.remove(index)).setParent(null);
	}

	public void remove(MutableTreeNode node) {
		int i = children.indexOf(node);
		if (i != -1)
			remove(i);
	}

	/**
	 * Goes through the parent, so its list and this node's parent field change together.
	 */
	public void removeFromParent() {
		if (parent != null)
			parent.remove(this);
	}

	/** Only sets the field; the old parent is not changed. */
	public void setParent(MutableTreeNode parent) {
		this.parent = parent;
	}

	/** A tree editor's new value renames the node. */
	public void setUserObject(Object obj) {
		setName(obj == null ? null : obj.toString());
	}

	public Object[] getChildArray() {
		return children.toArray();
	}

	/** The topmost VectorSelectableNode above (or equal to) this one. */
	public VectorSelectableNode getRoot() {
		VectorSelectableNode n = this;
		// Stops below a parent of another TreeNode type; that parent is not returned.
		while (n.getParent() instanceof VectorSelectableNode)
			n = (VectorSelectableNode) n.getParent();
		return n;
	}

	public boolean canAcceptChildren(MutableTreeNode[] children) {
		// Accepts any nodes whenever children are allowed at all.
		return getAllowsChildren();
	}

	// selection, IDs, names

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
	}

	public long getID() {
		return id;
	}

	/**
	 * Asks for the given ID; refused (the current ID stays) when another node of this tree has it.
	 */
	public void requestID(long newID) {
		// Only this node's tree is searched; the same ID in another tree does not block the
		// request.
		VectorSelectableNode other = getRoot().getObjectID(newID);
		if (other == null || other == this) {
			id = newID;
			// Keeps lastID at or above newID, so no later new node repeats it.
			nextID(newID);
		}
	}

	/** Searches this node and its descendants for the node with the given ID; null if absent. */
	public VectorSelectableNode getObjectID(long id) {
		if (this.id == id)
			return this;
		// Searches all children, including any hidden from trees.
		for (int i = 0; i < children.size(); i++) {
			Object c = children.get(i);
			if (c instanceof VectorSelectableNode) {
				VectorSelectableNode n = ((VectorSelectableNode) c).getObjectID(id);
				if (n != null)
					return n;
			}
		}
		return null;
	}

	public String getName() {
		Object n = values.get("name");
		return n == null ? null : n.toString();
	}

	public void setName(String name) {
		setValue("name", name, false);
	}

	public String toString() {
		String n = getName();
		return n != null ? n : getXMLObjectType();
	}

	/**
	 * Returns a new array of objs in document (tree pre-order) order; objects that are not tree
	 * nodes follow in their given order.
	 */
	public static Object[] sort(Object[] objs) {
		// A copy, so the caller's array keeps its order.
		Object[] r = new Object[objs.length];
		System.arraycopy(objs, 0, r, 0, objs.length);
		Arrays.sort(r, new Comparator() {
			public int compare(Object a, Object b) {
				if (a instanceof TreeNode && b instanceof TreeNode)
					return TreeNodeComparator.comparator.compare(a, b);
				// Non-nodes compare equal to each other; Arrays.sort on objects is stable, so they
				// keep their given order after all the nodes.
				return a instanceof TreeNode ? -1 : b instanceof TreeNode ? 1 : 0;
			}
		});
		return r;
	}

	// values

	/** A persistent value, saved with the document. */
	public Object getValue(String key) {
		return values.get(key);
	}

	/** Sets (null removes) a persistent value; unless quiet, property listeners hear of it. */
	public void setValue(String key, Object value, boolean quiet) {
		// Hashtable takes no null values, hence removal for null; listeners get the old value put
		// or remove returned, null if the key was absent.
		fire(key, value == null ? values.remove(key) : values.put(key, value), value, quiet);
	}

	public Object getTransientValue(String key) {
		return transientValues == null ? null : transientValues.get(key);
	}

	public void setTransientValue(String key, Object value) {
		setTransientValue(key, value, false);
	}

	/** Sets (null removes) a value that is never saved; unless quiet, property listeners hear of it. */
	public void setTransientValue(String key, Object value, boolean quiet) {
		// Created lazily, and null again after deserialization.
		if (transientValues == null)
			transientValues = new Hashtable();
		fire(key, value == null ? transientValues.remove(key) : transientValues.put(key, value), value, quiet);
	}

	private void fire(String key, Object oldValue, Object newValue, boolean quiet) {
		// PropertyChangeSupport sends nothing when old and new values are equal and non-null.
		if (!quiet && listeners != null)
			listeners.firePropertyChange(key, oldValue, newValue);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		if (listeners == null)
			listeners = new PropertyChangeSupport(this);
		listeners.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		if (listeners != null)
			listeners.removePropertyChangeListener(l);
	}

	// copies

	/**
	 * A deep copy with new IDs, no parent, not selected, and no transient values. Subclasses
	 * copy their own mutable fields after calling this.
	 */
	public Object clone() {
		VectorSelectableNode c;
		try {
			// super.clone copies fields shallowly; each shared reference is replaced below.
			c = (VectorSelectableNode) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		// A fresh ID, so the copy can join the same tree as the original without a clash.
		c.id = nextID(0);
		c.parent = null;
		c.selected = false;
		c.transientValues = null;
		c.listeners = null;
		// A shallow copy: the value objects themselves are shared with the original.
		c.values = (Hashtable) values.clone();
		c.children = new Vector();
		for (int i = 0; i < children.size(); i++) {
			Object child = children.get(i);
			try {
				// Reflection reaches a public clone on the child's class, as Object.clone is
				// protected; a child without one ends in RuntimeException. add sets the copy's
				// parent to c.
				c.add((MutableTreeNode) child.getClass().getMethod("clone", new Class[0]).invoke(child, new Object[0]));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return c;
	}

	/** The parent link is not serialized; it is restored for the children here. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// defaultReadObject leaves the transient parent null; children get theirs here, this node
		// gets its own from its parent's readObject.
		in.defaultReadObject();
		for (int i = 0; i < children.size(); i++)
			((MutableTreeNode) children.get(i)).setParent(this);
	}

	// XML

	/**
	 * Reads the key/value pairs among tag's children: a <code>key</code> tag names the value held
	 * by the tag after it, whose name gives the type (string, int, long, float, double, boolean,
	 * file, resource). The key "id" requests that ID; resources are looked up in resources by name.
	 */
	protected void loadKeys(XMLTag tag, Hashtable resources) {
		// i + 1 < count: a key needs a value tag after it, so a key as the last tag is ignored.
		for (int i = 0; i + 1 < tag.getTagCount(); i++) {
			if (!tag.getTag(i).getName().equals("key"))
				continue;
			String key = tag.getTag(i).getValue();
			// ++i consumes the value tag, so the next pass does not take it for a key.
			XMLTag v = tag.getTag(++i);
			// A tag without a value reads as an empty string, which the numeric types cannot parse
			// and throw NumberFormatException for.
			String s = v.getValue() == null ? "" : v.getValue();
			String type = v.getName();
			Object value;
			if (type.equals("int"))
				value = Integer.valueOf(s.trim());
			else if (type.equals("long"))
				value = Long.valueOf(s.trim());
			else if (type.equals("float"))
				value = Float.valueOf(s.trim());
			else if (type.equals("double"))
				value = Double.valueOf(s.trim());
			else if (type.equals("boolean"))
				value = Boolean.valueOf(s.trim());
			else if (type.equals("resource"))
				value = resources == null ? null : resources.get(s);
			else if (type.equals("file"))
				value = new File(s);
			else
				value = s;
			// The id goes through requestID, not into values, so an ID already in this tree is
			// refused; a null value, such as a resource not in resources, leaves the key unset.
			if ("id".equals(key) && value instanceof Number)
				requestID(((Number) value).longValue());
			else if (key != null && value != null)
				values.put(key, value);
		}
	}

	/**
	 * Writes this node's XML content (without an enclosing tag): its type, ID, persistent values
	 * and children. A URL value is stored as a resource of the document, a File as a reference.
	 */
	public void writeXML(PrintWriter out, ResourceManager rm) {
		// The ID is written as an ordinary "id" pair, which loadKeys turns back into requestID.
		writeTag(out, "type", getXMLObjectType());
		writeTag(out, "key", "id");
		writeTag(out, "long", Long.toString(id));
		// Hashtable order, so the order of pairs in the file is not fixed.
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			Object v = values.get(key);
			writeTag(out, "key", key);
			// The type names written here are the ones loadKeys reads back.
			if (v instanceof URL)
				writeTag(out, "resource", addResource((URL) v, rm));
			else if (v instanceof File)
				writeTag(out, "file", ((File) v).getAbsolutePath());
			else if (v instanceof Integer)
				writeTag(out, "int", v.toString());
			else if (v instanceof Long || v instanceof Float || v instanceof Double || v instanceof Boolean)
				writeTag(out, v.getClass().getName().substring("java.lang.".length()).toLowerCase(), v.toString());
			else
				writeTag(out, "string", v.toString());
		}
		// Children that are not XMLSerializable are left out of the file.
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof XMLSerializable) {
				out.println("<child>");
				((XMLSerializable) children.get(i)).writeXML(out, rm);
				out.println("</child>");
			}
		}
	}

	private static String addResource(final URL url, ResourceManager rm) {
		// The last path segment, e.g. "photo.png" from "/a/b/photo.png", is the name offered; the
		// tag stores what addUniqueResource returns.
		String path = url.getPath();
		return rm.addUniqueResource(path.substring(path.lastIndexOf('/') + 1), new ResourceWriter() {
			public void outputResource(OutputStream out) throws IOException {
				// The URL is opened only when the resource is written; finally closes it even when
				// copying fails.
				InputStream in = url.openStream();
				try {
					byte[] b = new byte[4096];
					for (int n; (n = in.read(b)) != -1;)
						out.write(b, 0, n);
				} finally {
					in.close();
				}
			}

			public boolean isComparable() {
				return true;
			}
		});
	}

	/** Writes <code>&lt;name&gt;value&lt;/name&gt;</code> with the value escaped. */
	protected static void writeTag(PrintWriter out, String name, String value) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < ' ' && c != '\t' && c != '\n' && c != '\r') continue; // not allowed in XML
			// \r goes as a character reference so a parser's line-end handling does not turn it
			// into \n.
			sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '\r' ? "&#13;" : String.valueOf(c));
		}
		out.println("<" + name + ">" + sb + "</" + name + ">");
	}
}
