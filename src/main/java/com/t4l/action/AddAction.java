package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * Adds nodes to a parent (members to a canvas, for example); afterwards they are the selection.
 * Undo takes them out again.
 */
public class AddAction extends Action {

	final VectorSelectableNode parent;
	final int index;
	final boolean center;

	/**
	 * @param children the nodes to add; null entries are skipped.
	 * @param index where the first child goes; past the end (or -1) appends.
	 * @param center whether members added to a canvas are centered on it.
	 * @param type what kind of addition this is (0 add, 1 paste, 2 duplicate); informational only.
	 */
	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent, Object[] children, int index,
			boolean center, int type) throws LockedException {
		// The null entries are removed before super sees the list, so getChangedObjects() holds
		// only nodes to insert.
		super(docEditor, nonNull(children));
		this.parent = parent;
		this.index = index;
		this.center = center;
	}

	public AddAction(DocumentEditor docEditor, VectorSelectableNode parent, Object[] children, boolean center,
			int type) throws LockedException {
		this(docEditor, parent, children, -1, center, type);
	}

	private static Object[] nonNull(Object[] objs) {
		Vector v = new Vector();
		for (int i = 0; i < objs.length; i++)
			if (objs[i] != null)
				v.add(objs[i]);
		return v.toArray();
	}

	protected void doWork() throws Exception {
		Object[] c = getChangedObjects();
		DefaultTreeModel model = getTreeModel();
		int n = parent.getRealChildCount();
		// An index that is negative or past the end appends. For example, with 3 children, an
		// index of 7 becomes 3.
		int i = index < 0 || index > n ? n : index;
		for (int k = 0; k < c.length; k++) {
			// i is incremented after each insert, so the children land next to each other in array
			// order.
			new TreePosition(parent, i++).insertNode((MutableTreeNode) c[k], model, false);
			if (center && parent instanceof VisualCanvas && c[k] instanceof VisualMember)
				((VisualCanvas) parent).center((VisualMember) c[k]);
		}
		setSelectionAfterAction(c);
	}

	protected void undoWork() throws Exception {
		Object[] c = getChangedObjects();
		DefaultTreeModel model = getTreeModel();
		// Removed in reverse order, the opposite of doWork.
		for (int k = c.length - 1; k >= 0; k--)
			TreePosition.removeNodeFromParent(model, (MutableTreeNode) c[k]);
	}
}
