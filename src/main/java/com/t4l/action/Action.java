package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualComponent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.tree.DefaultTreeModel;

/**
 * An undoable change to a document. Subclasses change their objects in doWork() and reverse that
 * in undoWork(); the document's ActionManager runs, records, merges, undoes and redoes actions.
 */
public abstract class Action {

	protected DocumentEditor docEditor;
	private final Object[] changedObjects;
	Object[] selectionBefore;
	private Object[] selectionAfter;
	private boolean transparent;
	private VectorSelectableNode root;
	private final Vector hooks = new Vector();
	final Vector tempFiles = new Vector();

	/**
	 * Keeps a copy of the objects and the document's current selection.
	 * @throws LockedException if one of the objects is locked.
	 */
	public Action(DocumentEditor docEditor, Object[] changedObjects) throws LockedException {
		this.docEditor = docEditor;
		// A copy, so later changes to the caller's array do not change what this action holds.
		this.changedObjects = new Object[changedObjects.length];
		System.arraycopy(changedObjects, 0, this.changedObjects, 0, changedObjects.length);
		for (int i = 0; i < changedObjects.length; i++) {
			// A locked object stops construction before the selection is read.
			if (isLocked(changedObjects[i]))
				throw new LockedException("Locked: " + changedObjects[i]);
			// The root comes from the first tree node among the objects.
			if (root == null && changedObjects[i] instanceof VectorSelectableNode)
				root = ((VectorSelectableNode) changedObjects[i]).getRoot();
		}
		// Taken at construction, not when doWork runs; undoAction restores it.
		selectionBefore = docEditor.getSelectionModel().getSelection();
	}

	/** True if obj may not be changed; an action that unlocks objects overrides this. */
	protected boolean isLocked(Object obj) {
		return obj instanceof VisualComponent && ((VisualComponent) obj).isLocked();
	}

	protected abstract void doWork() throws Exception;

	protected abstract void undoWork() throws Exception;

	/**
	 * Asked right after this action was done, with the previous undo step, which is of the same
	 * class: true merges the two, and this action must then take over the earlier one's old state.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}

	/**
	 * Does the work without recording it as an undo step: doWork(), then (on the event thread)
	 * the selection after the action is applied and the hooks run.
	 */
	public void doAction() throws Exception {
		// doWork runs on the calling thread; only the selection and the hooks move to the event
		// thread.
		doWork();
		ActionManager.invokeAndWait(new Runnable() {
			public void run() {
				// The selection is applied before the hooks run, so they see it.
				docEditor.getSelectionModel().setSelection(getSelectionAfterAction());
				for (int i = 0; i < hooks.size(); i++) {
					// A failing hook is reported and the remaining hooks still run.
					try {
						Object h = hooks.get(i);
						// One list holds both kinds: an ActionHook is given this action, a
						// Runnable is just run.
						if (h instanceof ActionHook)
							((ActionHook) h).run(Action.this);
						else
							((Runnable) h).run();
					} catch (Throwable t) {
						ErrorManager.catchError(t);
					}
				}
			}
		});
	}

	/** undoWork(), then the selection from before the action comes back. */
	void undoAction() throws Exception {
		undoWork();
		ActionManager.invokeAndWait(new Runnable() {
			public void run() {
				// Undo restores the selection only; no hooks run.
				docEditor.getSelectionModel().setSelection(selectionBefore);
			}
		});
	}

	public void addActionHook(Runnable r) {
		hooks.add(r);
	}

	public void addActionHook(ActionHook h) {
		hooks.add(h);
	}

	/** A transparent action is undone and redone together with the visible step before it. */
	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean b) {
		transparent = b;
	}

	/** False for actions that change nothing drawn on a canvas (audio, for example). */
	public boolean isVisual() {
		return true;
	}

	/** False to run the work on a worker thread instead of the event thread. */
	public boolean shouldRunInsideAWT() {
		return true;
	}

	public Object[] getChangedObjects() {
		return changedObjects;
	}

	public Object[] getSelectionBeforeAction() {
		return selectionBefore;
	}

	/** The selection to show after the action; the selection before it unless set. */
	public Object[] getSelectionAfterAction() {
		return selectionAfter != null ? selectionAfter : selectionBefore;
	}

	public void setSelectionAfterAction(Object[] selection) {
		selectionAfter = selection;
	}

	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	/** The root of the document tree that holds the changed objects. */
	public VectorSelectableNode getDocumentRoot() {
		// Re-read and stored on each call, so the result follows the tree when the stored root
		// gains a parent.
		return root == null ? null : (root = root.getRoot());
	}

	/** The tree model of the window showing the document, or null. */
	protected DefaultTreeModel getTreeModel() {
		JFrame frame = docEditor.getRootFrame();
		return frame instanceof ApplicationFrame ? ((ApplicationFrame) frame).getTreeModel() : null;
	}

	/** Serializes node to a temporary file (deleted with the action), keeping undo data out of memory. */
	protected File writeObject(VectorSelectableNode node) {
		try {
			// Recorded before writing, so dispose() deletes the file even if the write fails;
			// deleteOnExit covers actions never disposed.
			File f = File.createTempFile("undo", ".ser");
			f.deleteOnExit();
			tempFiles.add(f);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			try {
				out.writeObject(node);
			} finally {
				// Closed even when serialization fails, so the file can still be deleted.
				out.close();
			}
			return f;
		} catch (IOException e) {
			// An I/O failure reaches the caller unchecked.
			throw new RuntimeException(e);
		}
	}

	/** Reads a fresh copy of an object written by writeObject. */
	protected Object readObject(File f) {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));
			try {
				// Each read builds a new object graph, so the same file can be read again for a
				// later redo.
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Deletes the temporary files once the action has left the history. */
	void dispose() {
		for (int i = 0; i < tempFiles.size(); i++)
			((File) tempFiles.get(i)).delete();
		// Cleared, so a second dispose does nothing.
		tempFiles.clear();
	}
}
