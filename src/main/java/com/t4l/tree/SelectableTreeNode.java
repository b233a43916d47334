package com.t4l.tree;

import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree node that carries a selected flag, kept in step with the document's SelectionModel.
 */
public interface SelectableTreeNode extends MutableTreeNode {

	/**
	 * Kept in step with the document's SelectionModel by whoever changes the selection.
	 */
	public boolean isSelected();

	public void setSelected(boolean selected);

	/**
	 * Returns the SelectableTreeNodes in objs that have no ancestor in objs, in input order; moving
	 * or removing an ancestor already takes its descendants along.
	 */
	public static SelectableTreeNode[] isolateSelectableTreeNodes(Object[] objs) {
		// Duplicates are dropped while collecting, so each node is tested once.
		Vector v = new Vector();
		for (int i = 0; i < objs.length; i++)
			if (objs[i] instanceof SelectableTreeNode && !v.contains(objs[i]))
				v.add(objs[i]);
		// Walks backward so removing entry i leaves the entries still to visit at their indices.
		for (int i = v.size() - 1; i >= 0; i--) {
			TreeNode p = ((TreeNode) v.get(i)).getParent();
			// Climbs until an ancestor in v is found; reaching null means there is none, and the
			// node stays.
			while (p != null && !v.contains(p))
				p = p.getParent();
			if (p != null)
				v.remove(i);
		}
		return (SelectableTreeNode[]) v.toArray(new SelectableTreeNode[v.size()]);
	}
}
