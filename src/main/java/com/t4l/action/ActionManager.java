package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The undo history of one document. perform() does an action and records it (merging it into the
 * previous step when that step agrees); undo() and redo() step through the history, taking
 * transparent actions along with the visible step before them. After each step the document is
 * marked dirty and listeners get an ActionEvent whose source is the action, on the event thread.
 * <p>Also runs the application's repeating timed tasks.
 */
public class ActionManager {

	/**
	 * These index COMMANDS, which gives the command string of each mode's ActionEvent.
	 */
	private static final int PERFORM = 0, UNDO = 1, REDO = 2;
	private static final String[] COMMANDS = { "perform", "undo", "redo" };
	/**
	 * Weak references, so the manager of a discarded document can still be collected;
	 * cleanMemory() prunes the dead ones.
	 */
	private static final Vector managers = new Vector();
	private static final Hashtable tasks = new Hashtable();
	private static Timer timer;

	final DocumentEditor docEditor;
	private final Vector undoStack = new Vector();
	private final Vector redoStack = new Vector();
	private final Vector listeners = new Vector();

	public ActionManager(DocumentEditor docEditor) {
		this.docEditor = docEditor;
		// Vector.add locks managers, so this waits while cleanMemory() is walking the list.
		managers.add(new WeakReference(this));
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	/**
	 * Does the action and records it. Actions that run outside the event thread are started on a
	 * worker thread when this is called on the event thread, and this returns at once.
	 * Errors are reported through the ErrorManager and leave the history unchanged.
	 */
	public void perform(Action action) throws LockedException {
		run(new Action[] { action }, PERFORM);
	}

	/** Undoes the transparent actions on top of the history and the visible step below them. */
	public void undo() {
		// Popped from the top, so the transparent actions come first and the visible step comes
		// last. Each one is pushed onto redoStack as it is undone, which leaves the visible step
		// on top.
		Vector steps = new Vector();
		synchronized (this) {
			while (!undoStack.isEmpty()) {
				Action a = (Action) undoStack.remove(undoStack.size() - 1);
				steps.add(a);
				if (!a.isTransparent())
					break;
			}
		}
		run((Action[]) steps.toArray(new Action[steps.size()]), UNDO);
	}

	/** Redoes the next step and the transparent actions that follow it. */
	public void redo() {
		Vector steps = new Vector();
		synchronized (this) {
			// The first step is taken whatever it is; after that only transparent actions are
			// taken, so the next visible step stays for the next redo.
			while (!redoStack.isEmpty()
					&& (steps.isEmpty() || ((Action) redoStack.lastElement()).isTransparent()))
				steps.add(redoStack.remove(redoStack.size() - 1));
		}
		run((Action[]) steps.toArray(new Action[steps.size()]), REDO);
	}

	private void run(final Action[] steps, final int mode) {
		// If any one step must run off the event thread, the whole batch goes to a worker, so the
		// steps keep their order.
		boolean inside = true;
		for (int i = 0; i < steps.length; i++)
			inside = inside && steps[i].shouldRunInsideAWT();
		Runnable r = new Runnable() {
			public void run() {
				for (int i = 0; i < steps.length; i++) {
					final Action a = steps[i];
					// An array because the anonymous Runnable can only write through a final
					// local.
					final boolean[] ok = new boolean[1];
					Runnable step = new Runnable() {
						public void run() {
							try {
								if (mode == UNDO)
									a.undoAction();
								else
									a.doAction();
								ok[0] = true;
							} catch (Throwable t) {
								ErrorManager.catchError(t);
							}
						}
					};
					if (a.shouldRunInsideAWT())
						invokeAndWait(step);
					else
						step.run();
					// Steps done before this one stay recorded. The failed step and the ones after
					// it were already popped from their stack, or never recorded, so they are
					// disposed.
					if (!ok[0]) {
						// the history no longer matches the document past this point
						for (int j = i; j < steps.length; j++)
							steps[j].dispose();
						return;
					}
					record(a, mode);
				}
			}
		};
		if (!inside && SwingUtilities.isEventDispatchThread())
			new Thread(r, "Action").start();
		else
			r.run();
	}

	private void record(final Action a, int mode) {
		synchronized (this) {
			if (mode == UNDO) {
				redoStack.add(a);
			} else {
				if (mode == PERFORM) {
					// A new action ends the redo branch, and its actions are disposed rather than
					// just dropped.
					clear(redoStack);
					Action prev = undoStack.isEmpty() ? null : (Action) undoStack.lastElement();
					// The merged action takes over prev's selectionBefore and its temp files, so
					// the two form one undo step that restores the selection from before both.
					if (prev != null && prev.getClass() == a.getClass() && a.concatenateAfter(prev)) {
						undoStack.remove(undoStack.size() - 1);
						a.selectionBefore = prev.selectionBefore;
						a.tempFiles.addAll(prev.tempFiles);
					}
				}
				undoStack.add(a);
			}
		}
		// Done outside the lock: this thread may wait here for the event thread, which may itself
		// be waiting to enter undo() or redo().
		docEditor.setDirty(true);
		final ActionEvent e = new ActionEvent(a, ActionEvent.ACTION_PERFORMED, COMMANDS[mode]);
		invokeAndWait(new Runnable() {
			public void run() {
				// A snapshot, so a listener may add listeners while the event is delivered.
				Object[] l = listeners.toArray();
				for (int i = 0; i < l.length; i++)
					((ActionListener) l[i]).actionPerformed(e);
			}
		});
	}

	private static void clear(Vector stack) {
		for (int i = 0; i < stack.size(); i++)
			((Action) stack.get(i)).dispose();
		stack.clear();
	}

	/** Runs r on the event thread and waits for it; errors are reported, not thrown. */
	static void invokeAndWait(Runnable r) {
		// SwingUtilities.invokeAndWait throws an Error when called on the event thread, so r runs
		// directly there.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			ErrorManager.catchError(e.getCause());
		} catch (InterruptedException e) {
			// Restores the interrupt flag; r may still run later on the event thread.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Drops the histories (and their temporary files) of documents whose windows have been
	 * closed, then asks for a garbage collection.
	 */
	public static void cleanMemory() {
		synchronized (managers) {
			// Walks backwards so that remove(i) does not shift entries not yet visited.
			for (int i = managers.size() - 1; i >= 0; i--) {
				ActionManager m = (ActionManager) ((WeakReference) managers.get(i)).get();
				JFrame f = m == null ? null : m.docEditor.getRootFrame();
				// A manager with no frame yet (f is null) is kept.
				if (m == null || (f != null && !f.isDisplayable())) {
					if (m != null) {
						// Locks are taken in the order managers, then m; record() holds only m, so
						// the order cannot deadlock.
						synchronized (m) {
							clear(m.undoStack);
							clear(m.redoStack);
						}
					}
					managers.remove(i);
				}
			}
		}
		System.gc();
	}

	/** Runs r every periodMillis on a shared daemon timer thread until stopRunnable(r). */
	public static synchronized void scheduleTimedRunnable(final Runnable r, long periodMillis) {
		// Scheduling the same r again replaces its earlier task.
		stopRunnable(r);
		if (timer == null)
			timer = new Timer("ActionManager timer", true);
		TimerTask task = new TimerTask() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					ErrorManager.println(t);
				}
			}
		};
		tasks.put(r, task);
		// The first run comes one period after scheduling, not at once.
		timer.schedule(task, periodMillis, periodMillis);
	}

	public static synchronized void stopRunnable(Runnable r) {
		TimerTask task = (TimerTask) tasks.remove(r);
		if (task != null)
			task.cancel();
	}
}
