package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualImage;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

/**
 * Records a change that the caller makes to an image between constructing this action and
 * performing it: the constructor keeps the image's pixels, values and children (its selection);
 * the first doWork keeps them again, with the selection of that moment, and changes nothing.
 * Undo and redo go back and forth between the two states.
 */
public class ReplaceImageAction extends MarqueeCombinedAction {

	private final VisualImage image;
	private final State before;
	private State after;

	public ReplaceImageAction(DocumentEditor docEditor, VisualImage image) throws LockedException {
		super(docEditor, new Object[] { image });
		this.image = image;
		// The before state is read here, so the action must be built before the caller changes the
		// image.
		before = new State();
	}

	protected void doWork() throws Exception {
		if (after == null) {
			after = new State();
			// If nothing has set a selection for afterwards (compared by identity), the selection
			// at this moment is taken.
			if (getSelectionAfterAction() == getSelectionBeforeAction())
				setSelectionAfterAction(getDocumentEditor().getSelectionModel().getSelection());
		} else
			after.restore();
	}

	protected void undoWork() throws Exception {
		before.restore();
	}

	/** The image's state: a clone (its pixels kept on disk) and the child objects, which keep their identity. */
	private class State {
		final VisualImage copy = (VisualImage) image.clone();
		/**
		 * The same child objects, restored by index from the copy's children, so the two arrays
		 * must line up.
		 */
		final Object[] children = image.getChildArray();

		State() {
			copy.cache();
		}

		void restore() {
			image.restore(copy);
			// Children added since the snapshot are dropped before the saved ones return.
			while (image.getRealChildCount() > 0)
				image.remove(0);
			for (int i = 0; i < children.length; i++) {
				((VisualImage) children[i]).restore((VisualImage) copy.getChildAt(i));
				image.add((MutableTreeNode) children[i]);
			}
			DefaultTreeModel model = getTreeModel();
			// Without a model no structure event is sent.
			if (model != null)
				model.nodeStructureChanged(image);
		}
	}
}
