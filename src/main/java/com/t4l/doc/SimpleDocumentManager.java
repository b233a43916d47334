package com.t4l.doc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A list of documents (also offered as a ListModel) with one selected document. The actions of
 * every document are passed on to this manager's ActionListeners. Use it on the event thread.
 */
public class SimpleDocumentManager extends AbstractListModel implements DocumentManager {
	/**
	 * listenerList, inherited from AbstractListModel, holds the list-data, change and action
	 * listeners together.
	 */
	final Vector editors = new Vector();
	DocumentEditor selected;

	/** The documents as a list model; it fires ListDataEvents when documents are added or removed. */
	public ListModel getList() { return this; }
	public int getSize() { return editors.size(); }
	public Object getElementAt(int index) { return editors.get(index); }
	public int getDocumentEditorCount() { return editors.size(); }
	public DocumentEditor getDocumentEditor(int index) { return (DocumentEditor) editors.get(index); }
	public boolean containsDocumentEditor(DocumentEditor d) { return editors.contains(d); }
	public DocumentEditor getSelectedDocumentEditor() { return selected; }

	public void addActionListener(ActionListener l) { listenerList.add(ActionListener.class, l); }
	public void addChangeListener(ChangeListener l) { listenerList.add(ChangeListener.class, l); }

	public void setSelectedDocumentEditor(DocumentEditor d) {
		// Setting the same document again fires nothing. null is allowed.
		if (d == selected) return;
		selected = d;
		ChangeEvent e = new ChangeEvent(this);
		EventListener[] l = getListeners(ChangeListener.class);
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(e);
	}

	/** Adds a document; the first one added becomes the selected one. */
	public void addDocumentEditor(final DocumentEditor d) {
		editors.add(d);
		d.getActionManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// This listener stays on the ActionManager after the document is removed; this
				// check keeps it silent.
				if (!editors.contains(d)) return;
				EventListener[] l = getListeners(ActionListener.class);
				for (int i = 0; i < l.length; i++)
					((ActionListener) l[i]).actionPerformed(e);
			}
		});
		// Fired for the new last index, before the first document is selected.
		fireIntervalAdded(this, editors.size() - 1, editors.size() - 1);
		if (selected == null) setSelectedDocumentEditor(d);
	}

	/** Removes a document; if it was selected, its neighbour (or nothing) becomes selected. */
	public void removeDocumentEditor(DocumentEditor d) {
		int i = editors.indexOf(d);
		if (i < 0) return;
		editors.remove(i);
		// The list event comes before the selection change.
		fireIntervalRemoved(this, i, i);
		// The document that moved into index i is selected, or the new last one. E.g. removing
		// index 2 of 3 selects index 1.
		if (d == selected)
			setSelectedDocumentEditor(editors.isEmpty() ? null : getDocumentEditor(Math.min(i, editors.size() - 1)));
	}
}
