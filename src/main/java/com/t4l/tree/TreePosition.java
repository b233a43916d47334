package com.t4l.tree;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * An insertion point in a tree: a parent and the index a new child gets there.
 */
public class TreePosition {

	public MutableTreeNode parent;
	/**
	 * May exceed the child count; insertNode clamps it.
	 */
	public int index;

	public TreePosition(MutableTreeNode parent, int index) {
		this.parent = parent;
		this.index = index;
	}

	/** Where node sits now, so it can be put back (or something put in its place) later. */
	public static TreePosition forNode(VectorSelectableNode node) {
		TreeNode p = node.getParent();
		// Throws NullPointerException for a node without a parent.
		return new TreePosition((MutableTreeNode) p, p.getIndex(node));
	}

	public static TreePosition forChildIndex(VectorSelectableNode parent, int index) {
		return new TreePosition(parent, index);
	}

	/**
	 * True if parent takes child. When moving, a node is also refused as a child of itself or of
	 * one of its own descendants.
	 */
	public boolean canAcceptChild(TreeNode parent, MutableTreeNode child, boolean moving) {
		// Climbing from parent to the root; meeting child on the way means the move would make a
		// cycle.
		if (moving)
			for (TreeNode p = parent; p != null; p = p.getParent())
				if (p == child)
					return false;
		// A SurveyableNode decides for itself, and getAllowsChildren is then not consulted.
		if (parent instanceof SurveyableNode)
			return ((SurveyableNode) parent).canAcceptChildren(new MutableTreeNode[] { child });
		return parent != null && parent.getAllowsChildren();
	}

	/**
	 * Inserts node here, through model when one is given so trees showing it update. With detach
	 * the node is first taken from its current parent (a node dragged from elsewhere); the index
	 * is corrected when that parent is this one. The index is clamped to the child count.
	 */
	public void insertNode(MutableTreeNode node, DefaultTreeModel model, boolean detach) {
		int i = index;
		if (detach && node.getParent() != null) {
			// Taking the node out ahead of i shifts later siblings down by one; e.g. moving child
			// 1 to index 4 inserts at 3.
			if (node.getParent() == parent && parent.getIndex(node) < i)
				i--;
			removeNodeFromParent(model, node);
		}
		// The real count, so an index may point past children that a subclass hides from trees.
		int count = parent instanceof VectorSelectableNode ? ((VectorSelectableNode) parent).getRealChildCount()
				: parent.getChildCount();
		i = Math.max(0, Math.min(i, count));
		if (model != null)
			model.insertNodeInto(node, parent, i);
		else
			parent.insert(node, i);
	}

	public static void removeNodeFromParent(DefaultTreeModel model, MutableTreeNode node) {
		// The model reports a removal only for a node with a parent; otherwise the node detaches
		// itself.
		if (model != null && node.getParent() != null)
			model.removeNodeFromParent(node);
		else
			node.removeFromParent();
	}

	/** Prints the tree below node to System.err, one indented line per node (a debugging aid). */
	public static void println(TreeNode node) {
		println(node, "");
	}

	private static void println(TreeNode node, String indent) {
		System.err.println(indent + node);
		// The real count, so hidden children are printed too.
		int n = node instanceof VectorSelectableNode ? ((VectorSelectableNode) node).getRealChildCount()
				: node.getChildCount();
		for (int i = 0; i < n; i++)
			println(node.getChildAt(i), indent + "\t");
	}
}
