package com.t4l.tree;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree node that can be asked, before a drop or paste, whether it takes the given children.
 */
public interface SurveyableNode extends TreeNode {

	/**
	 * True if all of children may be added here together; TreePosition asks with one node at a
	 * time.
	 */
	public boolean canAcceptChildren(MutableTreeNode[] children);
}
