package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.swing.VisualTree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Moves nodes dragged in a tree (none inside another) to a drop position, in their tree order,
 * through the tree's model; afterwards they are the selection. Undo puts each back at its old place.
 */
public class ReorderAction extends Action {

	private final TreePosition target;
	private final DefaultTreeModel model;
	private Object[] nodes;
	private TreePosition[] old;

	/** tree may be null when no tree shows the nodes. */
	public ReorderAction(DocumentEditor docEditor, TreeNode[] nodes, TreePosition target, VisualTree tree)
			throws LockedException {
		super(docEditor, nodes);
		this.target = target;
		model = tree == null ? null : (DefaultTreeModel) tree.getModel();
	}

	/**
	 * The old places are read afresh on each run, so a redo starts from the state undo restored.
	 */
	protected void doWork() throws Exception {
		// In tree order, so inserting at index + i keeps the dragged nodes in their original
		// order.
		nodes = VectorSelectableNode.sort(getChangedObjects());
		old = new TreePosition[nodes.length];
		// With a drop at index 5 of parent P and dragged nodes at P's indexes 1 and 2, index
		// becomes 3. After they leave, the nodes go to 3 and 4, just above the node that was at 5.
		int index = target.index;
		for (int i = 0; i < nodes.length; i++) {
			TreeNode n = (TreeNode) nodes[i];
			// Recorded before anything moves, so each index is the node's place in the untouched
			// tree.
			old[i] = new TreePosition((MutableTreeNode) n.getParent(), n.getParent().getIndex(n));
			// the nodes above the drop position in its parent leave before the insertion
			if (old[i].parent == target.parent && old[i].index < target.index)
				index--;
		}
		// Everything leaves before anything is inserted, which the index correction above assumes.
		remove();
		for (int i = 0; i < nodes.length; i++)
			new TreePosition(target.parent, index + i).insertNode((MutableTreeNode) nodes[i], model, false);
		setSelectionAfterAction(nodes);
	}

	protected void undoWork() throws Exception {
		remove();
		// in tree order, so siblings go back below one another at their old indexes
		for (int i = 0; i < nodes.length; i++)
			old[i].insertNode((MutableTreeNode) nodes[i], model, false);
	}

	private void remove() {
		for (int i = nodes.length - 1; i >= 0; i--)
			TreePosition.removeNodeFromParent(model, (MutableTreeNode) nodes[i]);
	}
}
