package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.visual.VisualCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * Next and Previous Frame move the window (canvas, frame list and storyboard) one frame
 * on or back; Rename edits the frame's name in the storyboard or in the frame list.
 */
public class FRWindowFrameListTest extends WindowTestBase {

	VisualCanvas[] c;

	/**
	 * This sends the action through the window's listener, as its button or menu item would.
	 */
	void act(final javax.swing.Action a) throws Exception {
		edt(new Step() {
			public void run() {
				w.actionListener.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	/** Checks that frame i is the one shown and selected everywhere. */
	void shows(final int i) throws Exception {
		// The selection model, canvas panel, storyboard and frame tree must all agree on frame i.
		edt(new Step() {
			public void run() {
				assertSame(c[i], w.docEditor.getSelectionModel().getLeadingSelection());
				assertSame(c[i], w.vcp.getCanvas());
				assertEquals(i, w.storyboard.list.getSelectedIndex());
				assertSame(c[i], w.frameTree.getLeadSelectionPath().getLastPathComponent());
			}
		});
	}

	/** A click on frame i in the frame list. */
	void click(final int i) throws Exception {
		edt(new Step() {
			public void run() {
				// Setting the tree's selection path stands in for the click.
				w.frameTree.setSelectionPath(new TreePath(w.treeModel.getPathToRoot(c[i])));
			}
		});
	}

	/**
	 * This searches depth-first for the first text field below k and returns null if there is
	 * none. It finds the field an in-place rename puts up.
	 */
	static JTextField field(Container k) {
		for (int i = 0; i < k.getComponentCount(); i++) {
			Component x = k.getComponent(i);
			if (x instanceof JTextField) return (JTextField) x;
			JTextField f = x instanceof Container ? field((Container) x) : null;
			if (f != null) return f;
		}
		return null;
	}

	@Test
	void stepThroughAndRenameFrames() throws Exception {
		edt(new Step() {
			public void run() {
				for (int i = 0; i < 3; i++)
					w.addFrame(null);
				c = w.getCanvases();
				w.docEditor.getSelectionModel().setSelection(new Object[] { c[0] });
			}
		});
		act(w.actions.stepNext);
		shows(1);
		act(w.actions.stepNext);
		shows(2);
		// At the last frame, Next is disabled.
		assertFalse(w.actions.stepNext.isEnabled());
		act(w.actions.stepNext); // at the last frame nothing changes
		shows(2);
		act(w.actions.stepPrev);
		shows(1);
		// a click in the frame list shows the frame clicked
		click(0);
		shows(0);
		click(1);
		shows(1);

		// in the storyboard tab, Rename puts a field over the frame's name; Return renames it
		edt(new Step() {
			public void run() {
				// Tab 1 is the storyboard.
				w.leftTabs.setSelectedIndex(1);
			}
		});
		act(w.actions.rename);
		edt(new Step() {
			public void run() {
				JTextField f = field(w.storyboard.list);
				assertNotNull(f);
				f.setText("Title");
				f.postActionEvent();
				assertEquals("Title", c[1].getName());
				// Return both renames the frame and removes the field.
				assertNull(field(w.storyboard.list));
				assertTrue(w.docEditor.isDirty());
			}
		});

		// in the frame list tab, it edits the node in the tree
		edt(new Step() {
			public void run() {
				w.leftTabs.setSelectedIndex(0);
				w.docEditor.getSelectionModel().setSelection(new Object[] { c[2] });
				// Dirty is cleared so that the check after the second rename proves that rename
				// set it.
				w.docEditor.setDirty(false);
			}
		});
		act(w.actions.rename);
		edt(new Step() {
			public void run() {
				assertTrue(w.frameTree.isEditing());
				// The tree's cell editor holds the text field.
				field(w.frameTree).setText("The End");
				w.frameTree.stopEditing();
				assertEquals("The End", c[2].getName());
				assertTrue(w.docEditor.isDirty());
			}
		});
	}
}
