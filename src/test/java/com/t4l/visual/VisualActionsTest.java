/*
 * Performs page-editing actions through a DocumentEditor's ActionManager on a 200 by 100 page that
 * holds real shapes, then undoes and redoes each one, checking that the page's children,
 * transforms and selection match the state before and after. Each test starts from setUp, which
 * makes a new editor and adds shapes a, b and c in that order.
 */
package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.RemoveAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.TreePosition;
import com.t4l.visual.action.ConstrainedTranslateAction;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.SetTransformAction;
import com.t4l.visual.action.TranslateAction;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Undo then redo of the page-editing actions, run through a document's ActionManager on a real
 * page with real members, restores each state.
 */
public class VisualActionsTest {

	/**
	 * Recreated for every test, so no undo history carries over from one test to the next.
	 */
	DocumentEditor doc;
	ActionManager am;
	VisualCanvas page;
	VisualShape a, b, c;

	@BeforeEach
	void setUp() {
		doc = new DocumentEditor(null, "test");
		am = doc.getActionManager();
		page = new VisualCanvas(Color.white, 200, 100);
		a = shape("a");
		b = shape("b");
		c = shape("c");
		page.add(a, false);
		page.add(b, false);
		page.add(c, false);
	}

	/**
	 * A 20 by 10 rectangle at the origin with an identity transform; its width is what
	 * ConstrainedTranslateAction clamps against.
	 */
	static VisualShape shape(String name) {
		VisualShape s = new VisualShape(new Rectangle2D.Double(0, 0, 20, 10), true);
		s.setName(name);
		return s;
	}

	static AffineTransform at(double tx, double ty) {
		return AffineTransform.getTranslateInstance(tx, ty);
	}

	@Test
	void addAndRemove() throws Exception {
		VisualShape d = shape("d");
		// Index 1 places d after a and before b.
		am.perform(new AddAction(doc, page, new Object[] { d }, 1, false, 0));
		assertArrayEquals(new Object[] { a, d, b, c }, page.getChildArray());
		am.undo();
		assertArrayEquals(new Object[] { a, b, c }, page.getChildArray());
		assertNull(d.getParent());
		am.redo();
		assertArrayEquals(new Object[] { a, d, b, c }, page.getChildArray());

		// The order within the array does not matter; undo puts a and c back at their old indexes.
		am.perform(new RemoveAction(doc, new Object[] { c, a }));
		assertArrayEquals(new Object[] { d, b }, page.getChildArray());
		am.undo();
		assertArrayEquals(new Object[] { a, d, b, c }, page.getChildArray());
		am.redo();
		assertArrayEquals(new Object[] { d, b }, page.getChildArray());
	}

	@Test
	void moveOneDragIsOneStep() throws Exception {
		// Both translations share this drag key, so they merge into one step, and a single undo
		// returns a and b to identity.
		Object drag = new Long(1);
		am.perform(new TranslateAction(doc, new Object[] { a, b }, 10, 5, drag));
		am.perform(new TranslateAction(doc, new Object[] { a, b }, 15, -5, drag));
		// 10 + 15 = 25 in x and 5 - 5 = 0 in y.
		assertEquals(at(25, 0), a.getTransform());
		am.undo();
		assertEquals(new AffineTransform(), a.getTransform());
		assertEquals(new AffineTransform(), b.getTransform());
		am.redo();
		assertEquals(at(25, 0), b.getTransform());

		// kept on the page: a (20 wide) at x 25 goes only as far as x 180
		am.perform(new ConstrainedTranslateAction(doc, new Object[] { a }, 500, 0, null));
		// The page is 200 wide and a is 20 wide, so its x stops at 200 - 20 = 180 rather than 25 +
		// 500 = 525.
		assertEquals(at(180, 0), a.getTransform());
		am.undo();
		assertEquals(at(25, 0), a.getTransform());
		am.redo();
		assertEquals(at(180, 0), a.getTransform());
	}

	@Test
	void transform() throws Exception {
		b.setTransform(at(40, 0));
		// A quarter turn about (30, 5), a point 20 to the right of a's centre (10, 5).
		AffineTransform quarter = AffineTransform.getRotateInstance(Math.PI / 2, 30, 5);
		am.perform(new SetTransformAction(doc, new Object[] { a, b, page }, quarter, false, null));
		AffineTransform rotated = a.getTransform();
		assertEquals(90, a.getRotation(), 1e-4);
		am.undo();
		assertEquals(new AffineTransform(), a.getTransform());
		assertEquals(at(40, 0), b.getTransform());
		am.redo();
		assertEquals(rotated, a.getTransform());

		// an absolute rotation replaces the rotation instead of adding to it
		am.perform(new SetTransformAction(doc, new Object[] { c }, AffineTransform.getRotateInstance(Math.PI / 2, 10, 5), true, null));
		// Applied twice as an absolute rotation, c ends at 90 degrees rather than 180; each call
		// is its own undo step, so two undos return c to identity.
		am.perform(new SetTransformAction(doc, new Object[] { c }, AffineTransform.getRotateInstance(Math.PI / 2, 10, 5), true, null));
		assertEquals(90, c.getRotation(), 1e-4);
		am.undo();
		am.undo();
		assertEquals(new AffineTransform(), c.getTransform());
	}

	@Test
	void reorder() throws Exception {
		VisualShape d = shape("d");
		page.add(d, false);
		// c and a move to position 4, after all four children; they land in page order, a before
		// c, not in the order of the array.
		am.perform(new ReorderAction(doc, new TreeNode[] { c, a }, new TreePosition(page, 4), null));
		assertArrayEquals(new Object[] { b, d, a, c }, page.getChildArray());
		// The moved nodes become the selection, also in page order.
		assertArrayEquals(new Object[] { a, c }, doc.getSelectionModel().getSelection());
		am.undo();
		assertArrayEquals(new Object[] { a, b, c, d }, page.getChildArray());
		am.redo();
		assertArrayEquals(new Object[] { b, d, a, c }, page.getChildArray());
		// Redo puts a back under the same page.
		assertSame(page, a.getParent());
	}
}
