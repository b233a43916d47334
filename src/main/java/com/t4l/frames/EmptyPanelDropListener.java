/*
 * Drop target for the empty animation panel: while a drag is over it the panel shows a dragging
 * state, and a dropped Java file list is accepted and handed to a DropFilesThread.
 */
package com.t4l.frames;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.List;

final class EmptyPanelDropListener implements DropTargetListener {
  final FRWindow.EmptyAnimationPanel panel;

  EmptyPanelDropListener(FRWindow.EmptyAnimationPanel panel) {
    this.panel = panel;
  }

  public void dragEnter(DropTargetDragEvent e) {
    dragOver(e);
  }

  public void dragExit(DropTargetEvent e) {
    panel.setDraggingOver(false);
  }

  public void dragOver(DropTargetDragEvent e) {
    panel.setDraggingOver(true);
    // A move is accepted as a move; any other requested action, such as link, is accepted as a
    // copy.
    int preferredAction = e.getDropAction();
    if (preferredAction == DnDConstants.ACTION_MOVE) {
      e.acceptDrag(DnDConstants.ACTION_MOVE);
    } else {
      e.acceptDrag(DnDConstants.ACTION_COPY);
    }
  }

  public void drop(DropTargetDropEvent e) {
    try {
      if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
        int preferredAction = e.getDropAction();
        if (preferredAction == DnDConstants.ACTION_MOVE) {
          e.acceptDrop(DnDConstants.ACTION_MOVE);
        } else {
          e.acceptDrop(DnDConstants.ACTION_COPY);
        }
        Transferable t = e.getTransferable();
        // The list is read here, inside the drop call, and then processed on a new thread so this
        // method returns without waiting.
        List list = (List)t.getTransferData(DataFlavor.javaFileListFlavor);
        Thread thread = new DropFilesThread(this, list);
        thread.start();
      } else {
        e.rejectDrop();
      }
    } catch (Exception bug) {
      bug.printStackTrace();
    } finally {
      // Runs after a reject or a failure too, so the dragging state is always switched off when
      // the drop ends.
      panel.setDraggingOver(false);
    }
  }

  public void dropActionChanged(DropTargetDragEvent e) { }
}
