package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * Removes nodes from their parents; afterwards nothing is selected. Objects that are not tree
 * nodes, and nodes inside other removed nodes, are left out. Undo puts each node back at its
 * old place.
 */
public class RemoveAction extends Action {

	/**
	 * The old place of each changed object, with the same index; null when the node had no parent,
	 * and then it is neither removed nor put back.
	 */
	private TreePosition[] positions;

	public RemoveAction(DocumentEditor docEditor, Object[] objects) throws LockedException {
		// Objects that are not tree nodes are dropped here, before super records the changed
		// objects.
		super(docEditor, VectorSelectableNode.sort(SelectableTreeNode.isolateSelectableTreeNodes(objects)));
	}

	protected void doWork() throws Exception {
		Object[] c = getChangedObjects();
		DefaultTreeModel model = getTreeModel();
		positions = new TreePosition[c.length];
		for (int i = 0; i < c.length; i++) {
			MutableTreeNode n = (MutableTreeNode) c[i];
			if (n.getParent() != null)
				positions[i] = new TreePosition((MutableTreeNode) n.getParent(), n.getParent().getIndex(n));
		}
		// from last to first, so the recorded indexes stay valid for the undo
		for (int i = c.length - 1; i >= 0; i--)
			if (positions[i] != null)
				TreePosition.removeNodeFromParent(model, (MutableTreeNode) c[i]);
		setSelectionAfterAction(new Object[0]);
	}

	protected void undoWork() throws Exception {
		Object[] c = getChangedObjects();
		DefaultTreeModel model = getTreeModel();
		// Put back from first to last, the reverse of removal, so each recorded index counts the
		// earlier nodes already restored.
		for (int i = 0; i < c.length; i++)
			if (positions[i] != null)
				positions[i].insertNode((MutableTreeNode) c[i], model, false);
	}
}
