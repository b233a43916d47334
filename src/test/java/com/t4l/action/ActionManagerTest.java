package com.t4l.action;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The undo/redo contract of ActionManager, with real AddAction and RemoveAction on plain tree nodes.
 */
public class ActionManagerTest {

	static class Node extends VectorSelectableNode {
		Node(String name) {
			setName(name);
		}

		public String getXMLObjectType() {
			return "node";
		}
	}

	/** Adds a number to a counter; actions with the same key merge. */
	static class Count extends Action {
		static int total;
		int n;
		final Object key;

		Count(DocumentEditor d, int n, Object key) throws LockedException {
			super(d, new Object[0]);
			this.n = n;
			this.key = key;
		}

		protected void doWork() { total += n; }

		protected void undoWork() { total -= n; }

		protected boolean concatenateAfter(Action earlier) {
			if (key == null || !key.equals(((Count) earlier).key))
				return false;
			n += ((Count) earlier).n; // takes over the earlier step
			return true;
		}
	}

	DocumentEditor doc;
	ActionManager am;
	Node root, a, b;
	Vector events = new Vector();

	@BeforeEach
	void setUp() {
		doc = new DocumentEditor(null, "test");
		am = doc.getActionManager();
		am.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				events.add(e.getActionCommand() + " " + e.getSource().getClass().getSimpleName());
			}
		});
		root = new Node("root");
		a = new Node("a");
		b = new Node("b");
		root.add(a);
		root.add(b);
		Count.total = 0;
	}

	@Test
	void addUndoRedo() throws Exception {
		doc.getSelectionModel().setSelection(new Object[] { a });
		Node c = new Node("c");
		am.perform(new AddAction(doc, root, new Object[] { c, null }, 1, false, 0));
		assertSame(c, root.getChildAt(1));
		assertArrayEquals(new Object[] { c }, doc.getSelectionModel().getSelection());
		assertTrue(c.isSelected() && !a.isSelected());
		assertTrue(doc.isDirty());

		am.undo();
		assertEquals(2, root.getRealChildCount());
		assertNull(c.getParent());
		assertArrayEquals(new Object[] { a }, doc.getSelectionModel().getSelection());

		am.redo();
		assertSame(c, root.getChildAt(1));
		assertEquals("[perform AddAction, undo AddAction, redo AddAction]", events.toString());
	}

	@Test
	void removeKeepsOnlyTopNodesAndUndoRestoresOrder() throws Exception {
		Node a1 = new Node("a1");
		a.add(a1);
		am.perform(new RemoveAction(doc, new Object[] { a1, b, a, "not a node" }));
		assertEquals(0, root.getRealChildCount());
		assertSame(a, a1.getParent());
		assertEquals(0, doc.getSelectionModel().getSelection().length);

		am.undo();
		assertArrayEquals(new Object[] { a, b }, root.getChildArray());
		assertSame(root, b.getParent());
	}

	@Test
	void transparentActionsGoWithTheVisibleStepBefore() throws Exception {
		am.perform(new Count(doc, 1, null));
		am.perform(new Count(doc, 10, null));
		Action t = new Count(doc, 100, null);
		am.perform(t);
		t.setTransparent(true);
		assertEquals(111, Count.total);

		am.undo();
		assertEquals(1, Count.total);
		am.redo();
		assertEquals(111, Count.total);
		am.undo();
		am.undo();
		assertEquals(0, Count.total);
		am.undo(); // nothing left
		assertEquals(0, Count.total);
	}

	@Test
	void sameKeyMergesAndNewActionClearsRedo() throws Exception {
		Object drag = new Object();
		am.perform(new Count(doc, 1, drag));
		am.perform(new Count(doc, 2, drag));
		am.perform(new Count(doc, 4, null));
		am.undo();
		am.undo();
		assertEquals(0, Count.total);

		am.perform(new Count(doc, 8, null));
		am.redo(); // the undone steps are gone
		assertEquals(8, Count.total);
	}
}
