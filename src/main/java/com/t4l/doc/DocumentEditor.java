package com.t4l.doc;

import com.t4l.action.ActionManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Hashtable;

import javax.swing.JFrame;

/**
 * The state of one open document: its undo history, its selection, the window that shows it, a
 * dirty flag and a store of named values that the views and controls share.
 */
public class DocumentEditor {
	final JFrame rootFrame;
	final String name;
	final SelectionModel selectionModel = new SelectionModel();
	final ActionManager actionManager = new ActionManager(this);
	final Hashtable values = new Hashtable();
	final PropertyChangeSupport support = new PropertyChangeSupport(this);
	boolean dirty;

	public DocumentEditor(JFrame rootFrame, String name) {
		this.rootFrame = rootFrame;
		this.name = name;
	}

	public ActionManager getActionManager() { return actionManager; }
	public SelectionModel getSelectionModel() { return selectionModel; }
	/** The window that shows this document. */
	public JFrame getRootFrame() { return rootFrame; }
	/** The document's name, used for the title while it has no file. */
	public String getName() { return name; }
	/** True while there are unsaved changes. */
	public boolean isDirty() { return dirty; }

	/**
	 * PropertyChangeSupport fires only when the old and new values differ, so calling
	 * setDirty(true) again sends no second "dirty" event.
	 */
	public void setDirty(boolean b) {
		boolean old = dirty;
		dirty = b;
		support.firePropertyChange("dirty", old, b);
	}

	/** The value stored under key, or defaultValue when there is none. */
	public Object get(String key, Object defaultValue) {
		Object v = values.get(key);
		return v == null ? defaultValue : v;
	}

	/** Stores value under key (null removes it) and tells the listeners, e.g. the status bar for "units". */
	public void set(String key, Object value) {
		// Hashtable takes no null values, so null means removal. The replaced or removed value is
		// passed on as the event's old value.
		Object old = value == null ? values.remove(key) : values.put(key, value);
		// An event with both values null is still fired, e.g. when removing a key that was never
		// set.
		support.firePropertyChange(key, old, value);
	}

	/** Listeners get a PropertyChangeEvent named after the key on every set(), and "dirty" on setDirty(). */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}
}
