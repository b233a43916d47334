package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;

import javax.swing.tree.DefaultTreeModel;

/**
 * Replaces nodes with changed copies, each in its node's place and under its node's ID;
 * afterwards the copies are the selection. Undo puts the nodes back.
 */
public class ChangeObjectsAction extends Action {

	/**
	 * copies[i] pairs with changed object i; swap indexes both arrays by the originals' length, so
	 * copies needs at least that many entries.
	 */
	private final VectorSelectableNode[] copies;

	/** copies[i] replaces objects[i]. */
	public ChangeObjectsAction(DocumentEditor docEditor, VectorSelectableNode[] objects, VectorSelectableNode[] copies)
			throws LockedException {
		super(docEditor, objects);
		this.copies = copies;
	}

	protected void doWork() throws Exception {
		swap(getChangedObjects(), copies);
		setSelectionAfterAction(copies);
	}

	protected void undoWork() throws Exception {
		// The same swap with the roles reversed: the copies leave and the originals return to the
		// same places and IDs.
		swap(copies, getChangedObjects());
	}

	/** Puts b[i] in the place of a[i]; b[i] takes a[i]'s ID. */
	private void swap(Object[] a, Object[] b) {
		DefaultTreeModel model = getTreeModel();
		for (int i = 0; i < a.length; i++) {
			VectorSelectableNode n = (VectorSelectableNode) a[i], c = (VectorSelectableNode) b[i];
			// Read before the removal, while n still has its parent and index.
			TreePosition p = TreePosition.forNode(n);
			TreePosition.removeNodeFromParent(model, n);
			p.insertNode(c, model, true);
			// c takes n's ID once it is in n's place; on undo the original takes the ID back the
			// same way.
			c.requestID(n.getID());
		}
	}
}
