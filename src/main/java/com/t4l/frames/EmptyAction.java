/*
 * An undoable Action that changes nothing. Doing and undoing are no-ops, it always reports itself
 * transparent and never merges with a preceding action.
 */
package com.t4l.frames;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;

final class EmptyAction extends Action {
  final FRWindow window;

  EmptyAction(FRWindow window, DocumentEditor editor, Object [] objs) throws LockedException {
    super(editor, objs);
    this.window = window;
  }

  public boolean isTransparent() { return true; }
  protected boolean concatenateAfter(Action action) { return false; }
  protected void doWork() throws Exception { }
  protected void undoWork() throws Exception { }
}
