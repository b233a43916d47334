package com.t4l.util;

import java.util.Comparator;

import javax.swing.tree.TreeNode;

/** Orders TreeNodes as they appear in their tree (pre-order): an ancestor comes before its descendants. */
public class TreeNodeComparator implements Comparator {
	public static final Comparator comparator = new TreeNodeComparator();

	public int compare(Object a, Object b) {
		int[] p = path((TreeNode)a), q = path((TreeNode)b);
		for (int i=0; i<p.length && i<q.length; i++) {
			if (p[i]!=q[i]) return p[i]<q[i] ? -1 : 1;
		}
		// Equal up to the shorter path means one is an ancestor, and the shorter path comes first;
		// a root's path is empty.
		return p.length-q.length;
	}
	/** The child indices from the root down to node. */
	static int[] path(TreeNode node) {
		int n = 0;
		// Two passes: count the depth, then fill from the end, so r[0] is the index under the
		// root.
		for (TreeNode t = node; t.getParent()!=null; t = t.getParent()) n++;
		int[] r = new int[n];
		for (TreeNode t = node; t.getParent()!=null; t = t.getParent()) r[--n] = t.getParent().getIndex(t);
		return r;
	}
}
