package com.t4l.doc;

import com.t4l.tree.SelectableTreeNode;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The ordered selection of a document plus its leading object. Selected tree nodes have their
 * selected flag set. Every change first notifies the pre-change listeners (the old selection is
 * still in place), then the change listeners.
 */
public class SelectionModel {

	/**
	 * setSelection, addObjects and removeObjects keep this free of nulls and duplicates.
	 */
	protected Vector selection = new Vector();
	protected Object leadingSelection;
	private final Vector listeners = new Vector();
	private final Vector preListeners = new Vector();

	/** A new array each call; callers may write into it. */
	public Object[] getSelection() {
		return selection.toArray();
	}

	/** Replaces the selection; the old leader stays if still selected, else the first object leads. */
	public void setSelection(Object[] objs) {
		Vector v = new Vector();
		for (int i = 0; i < objs.length; i++)
			if (objs[i] != null && !v.contains(objs[i]))
				v.add(objs[i]);
		// E.g. with selection [a, b] led by b, setSelection([c, b]) keeps b as leader, and
		// setSelection([c]) makes c the leader.
		change(v, v.contains(leadingSelection) ? leadingSelection : v.isEmpty() ? null : v.get(0));
	}

	public Object getLeadingSelection() {
		return leadingSelection;
	}

	public void setLeadingSelection(Object obj) {
		// obj is not checked against the selection. The same vector is passed, so only a change of
		// leader fires.
		change(selection, obj);
	}

	/** True if every object in objs is selected. */
	public boolean contains(Object[] objs) {
		// An empty objs gives true.
		for (int i = 0; i < objs.length; i++)
			if (!selection.contains(objs[i]))
				return false;
		return true;
	}

	public void addObjects(Object[] objs) {
		// A copy, so change() can compare the result against the old selection.
		Vector v = new Vector(selection);
		for (int i = 0; i < objs.length; i++)
			if (objs[i] != null && !v.contains(objs[i]))
				v.add(objs[i]);
		// An existing leader is kept; only when there is none does the first object lead.
		change(v, leadingSelection == null && !v.isEmpty() ? v.get(0) : leadingSelection);
	}

	public void removeObjects(Object[] objs) {
		Vector v = new Vector(selection);
		for (int i = 0; i < objs.length; i++)
			v.remove(objs[i]);
		change(v, v.contains(leadingSelection) ? leadingSelection : v.isEmpty() ? null : v.get(0));
	}

	private void change(Vector v, Object leader) {
		// Vector.equals compares the elements in order, while the leader is compared by identity.
		// No change means no events.
		if (v.equals(selection) && leader == leadingSelection)
			return;
		firePreStateChanged();
		// Flags are changed only after the pre-change listeners have seen the old state. Objects
		// leaving the selection are cleared before the new ones are set.
		for (int i = 0; i < selection.size(); i++)
			if (selection.get(i) instanceof SelectableTreeNode && !v.contains(selection.get(i)))
				((SelectableTreeNode) selection.get(i)).setSelected(false);
		for (int i = 0; i < v.size(); i++)
			if (v.get(i) instanceof SelectableTreeNode)
				((SelectableTreeNode) v.get(i)).setSelected(true);
		selection = v;
		leadingSelection = leader;
		fireStateChanged();
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/** Pre-change listeners hear of a change before it is made. */
	public void addPreChangeListener(ChangeListener l) {
		preListeners.add(l);
	}

	public void removePreChangeListener(ChangeListener l) {
		preListeners.remove(l);
	}

	protected void fireStateChanged() {
		fire(listeners);
	}

	protected void firePreStateChanged() {
		fire(preListeners);
	}

	private void fire(Vector v) {
		ChangeEvent e = new ChangeEvent(this);
		// The listeners are copied, so a listener may add or remove listeners while being
		// notified.
		Object[] l = v.toArray();
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(e);
	}
}
