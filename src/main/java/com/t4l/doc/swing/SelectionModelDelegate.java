package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The frame-wide selection: every call goes to the selection model of the frame's selected
 * document, whose changes are passed on to this model's listeners. With no document the
 * selection is empty.
 */
public class SelectionModelDelegate extends SelectionModel {
	final ApplicationFrame frame;
	SelectionModel current;
	final ChangeListener relay = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			fireStateChanged();
		}
	};
	final ChangeListener preRelay = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			firePreStateChanged();
		}
	};

	/** Called while the frame is being built: only keeps the frame. */
	public SelectionModelDelegate(ApplicationFrame frame) {
		this.frame = frame;
	}

	/** Makes sm (the newly selected document's model) the one this delegate stands for. */
	public void addSelectionModel(SelectionModel sm) {
		// Registering the same model again would add the relays twice.
		if (sm == current) return;
		// The model of a document that is no longer selected stops notifying this one.
		if (current != null) {
			current.removeChangeListener(relay);
			current.removePreChangeListener(preRelay);
		}
		current = sm;
		if (sm != null) {
			sm.addChangeListener(relay);
			sm.addPreChangeListener(preRelay);
		}
	}

	/** Tells the listeners the selection may have changed (after a switch of documents). */
	public void fireListeners() {
		fireStateChanged();
	}

	/** The selected document's model, or null when there is no document. */
	private SelectionModel model() {
		// Every call reads the frame's current document again, so the delegate follows a switch
		// even before anyone calls addSelectionModel.
		DocumentEditor d = frame.getDocumentEditor();
		addSelectionModel(d == null ? null : d.getSelectionModel());
		return current;
	}

	public Object[] getSelection() {
		SelectionModel m = model();
		// With no document, a new empty array is returned.
		return m == null ? new Object[0] : m.getSelection();
	}

	public void setSelection(Object[] objs) {
		SelectionModel m = model();
		if (m != null) m.setSelection(objs);
	}

	public Object getLeadingSelection() {
		SelectionModel m = model();
		return m == null ? null : m.getLeadingSelection();
	}

	public void setLeadingSelection(Object obj) {
		SelectionModel m = model();
		if (m != null) m.setLeadingSelection(obj);
	}

	public boolean contains(Object[] objs) {
		SelectionModel m = model();
		// With no document, only an empty objs is contained.
		return m == null ? objs.length == 0 : m.contains(objs);
	}

	public void addObjects(Object[] objs) {
		SelectionModel m = model();
		if (m != null) m.addObjects(objs);
	}

	public void removeObjects(Object[] objs) {
		SelectionModel m = model();
		if (m != null) m.removeObjects(objs);
	}
}
