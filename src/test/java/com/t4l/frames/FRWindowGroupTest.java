/*
 * Makes three frames and groups the second and third with createNewGroup. The test then compares
 * the frame tree's shape, the group's name and the selection, and undoes and redoes both the
 * grouping and a later ungroup. shape prints the kinds of nodes below the frames node, one per
 * line, and ids lists the frame IDs in order. With these, every step is checked against the flat
 * or grouped form, and the frames must keep their IDs through each undo and redo.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import org.junit.jupiter.api.Test;

/**
 * Grouping frames (VisualCanvasGroupAction) and ungrouping them, each undone and redone
 * in the window's frame tree.
 */
public class FRWindowGroupTest extends WindowTestBase {

	/** The IDs of the frames, in order. */
	long[] ids() {
		VisualCanvas[] c = w.getCanvases();
		long[] id = new long[c.length];
		for (int i = 0; i < c.length; i++)
			id[i] = c[i].getID();
		return id;
	}

	@Test
	void groupAndUngroupUndoAndRedo() throws Exception {
		edt(new Step() {
			public void run() {
				for (int i = 0; i < 3; i++)
					w.addFrame(null);
				VisualCanvas[] c = w.getCanvases();
				// c[2] is chosen before c[1], yet the grouped shape puts the group at index 1 with
				// both frames inside.
				w.docEditor.getSelectionModel().setSelection(new Object[] { c[2], c[1] });
				w.createNewGroup(true);
			}
		});
		long[] ids = ids();
		String flat = "VisualCanvas\nVisualCanvas\nVisualCanvas";
		String grouped = "VisualCanvas\nVisualCanvasGroup\n  VisualCanvas\n  VisualCanvas";
		assertEquals(grouped, shape(frames(), ""));
		VisualCanvasGroup g = (VisualCanvasGroup) frames().getChildAt(1);
		assertEquals("Untitled", g.getName());
		assertArrayEquals(new Object[] { g }, w.docEditor.getSelectionModel().getSelection());

		w.actionManager.undo();
		assertEquals(flat, shape(frames(), ""));
		assertArrayEquals(ids, ids());
		// the redo groups the frames now in the tree, and the group goes into the tree
		w.actionManager.redo();
		assertEquals(grouped, shape(frames(), ""));
		assertArrayEquals(ids, ids());
		g = (VisualCanvasGroup) frames().getChildAt(1);
		// After the redo, the group's root is the document root, so the group sits in the document
		// tree.
		assertSame(w.docEditor.root, g.getRoot());

		edt(new Step() {
			public void run() {
				w.ungroup();
			}
		});
		assertEquals(flat, shape(frames(), ""));
		w.actionManager.undo();
		assertEquals(grouped, shape(frames(), ""));
		// Undoing the ungroup brings back the same group object, not a new one.
		assertSame(g, frames().getChildAt(1));
		w.actionManager.redo();
		assertEquals(flat, shape(frames(), ""));
		assertArrayEquals(ids, ids());
	}

	/** The kinds of nodes below n, indented by depth. */
	static String shape(VectorSelectableNode n, String indent) {
		// Joins one line per node, with a newline only between lines, so there is no trailing
		// newline and a leaf gives the empty string. Children are indented two spaces deeper, as
		// in "VisualCanvasGroup\n  VisualCanvas".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < n.getRealChildCount(); i++) {
			VectorSelectableNode c = (VectorSelectableNode) n.getChildAt(i);
			sb.append(sb.length() == 0 ? "" : "\n").append(indent).append(c.getClass().getSimpleName());
			String below = shape(c, indent + "  ");
			if (below.length() > 0) sb.append("\n").append(below);
		}
		return sb.toString();
	}
}
