package com.t4l.tree.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * Changes the stacking order of nodes among their siblings (later children are painted on top).
 * Undo puts every node back at its old index.
 */
public class ChangeOrderAction extends Action {

	public static final int BRING_TO_FRONT = 0, BRING_FORWARD = 1, SEND_BACKWARD = 2, SEND_TO_BACK = 3;

	private final int order;
	private Object[] nodes;
	private MutableTreeNode[] parents;
	private int[] indexes;

	public ChangeOrderAction(DocumentEditor docEditor, Object[] objs, int order) throws LockedException {
		super(docEditor, objs);
		this.order = order;
	}

	protected void doWork() throws Exception {
		// Document order: among siblings the lower index, the one painted further back, comes
		// first.
		nodes = VectorSelectableNode.sort(getChangedObjects());
		parents = new MutableTreeNode[nodes.length];
		indexes = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			// Non-nodes and nodes without a parent keep a null entry and are skipped both when
			// doing and undoing.
			if (nodes[i] instanceof MutableTreeNode && ((TreeNode) nodes[i]).getParent() != null) {
				parents[i] = (MutableTreeNode) ((TreeNode) nodes[i]).getParent();
				// Recorded before anything moves, for undo.
				indexes[i] = parents[i].getIndex((TreeNode) nodes[i]);
			}
		}
		// processing order keeps the moved nodes' relative order: to the front or backward the
		// lowest goes first, forward or to the back the topmost
		boolean reverse = order == BRING_FORWARD || order == SEND_TO_BACK;
		for (int k = 0; k < nodes.length; k++) {
			int i = reverse ? nodes.length - 1 - k : k;
			MutableTreeNode p = parents[i];
			if (p == null)
				continue;
			MutableTreeNode n = (MutableTreeNode) nodes[i];
			int from = p.getIndex(n), to;
			// The real count, so hidden children count too.
			int last = (p instanceof VectorSelectableNode ? ((VectorSelectableNode) p).getRealChildCount() : p.getChildCount()) - 1;
			if (order == BRING_TO_FRONT)
				to = last;
			else if (order == SEND_TO_BACK)
				to = 0;
			else
				to = from + (order == BRING_FORWARD ? 1 : -1);
			// A step onto a sibling that also moves is skipped, so selected neighbours keep their
			// order; e.g. children 2 and 3 brought forward past an unselected 4: 3 goes to 4
			// first, then 2 to 3.
			if (to < 0 || to > last || (order == BRING_FORWARD || order == SEND_BACKWARD) && isMoved(p.getChildAt(to)))
				continue;
			p.remove(n);
			p.insert(n, to);
		}
		changed();
	}

	private boolean isMoved(Object node) {
		for (int i = 0; i < nodes.length; i++)
			if (nodes[i] == node)
				return true;
		return false;
	}

	protected void undoWork() throws Exception {
		// Every node is taken out before any goes back; putting them back in document order, lower
		// indexes first, puts each at its recorded index.
		for (int i = 0; i < nodes.length; i++)
			if (parents[i] != null)
				parents[i].remove((MutableTreeNode) nodes[i]);
		for (int i = 0; i < nodes.length; i++)
			if (parents[i] != null)
				parents[i].insert((MutableTreeNode) nodes[i], indexes[i]);
		changed();
	}

	/** Tells trees showing the nodes that their parents' children changed order. */
	private void changed() {
		DefaultTreeModel model = getTreeModel();
		// Without a model the tree still changes, but no view is told.
		for (int i = 0; model != null && i < nodes.length; i++)
			if (parents[i] != null)
				model.nodeStructureChanged(parents[i]);
	}
}
