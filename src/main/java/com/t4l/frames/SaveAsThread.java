/*
 * Turns a plain save into Save As: it unlocks and forgets the current saved file so save() asks
 * for a location, then restores the old file if save reports failure.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;

import java.io.File;

final class SaveAsThread extends Thread {
  final FRWindowActionListener listener;
  
  SaveAsThread(FRWindowActionListener listener) {    
    this.listener = listener;
  }
  
  public void run() {
    try {
      File prevSavedFile = listener.window.docEditor.getSavedFile();

      // Forget the current saved file, so
      // save() will do a SaveAs operation.

      if (prevSavedFile != null) {
        listener.window.docEditor.setFileLocking(prevSavedFile, false);
      }

      // The old file is kept as the last saved file before the current one is cleared.
      listener.window.docEditor.setLastSavedFile(prevSavedFile);
      listener.window.docEditor.setSavedFile(null);
      boolean s = true;

      try { s = listener.window.docEditor.save(); } catch (UserCancelledException e) { }
      if (!s) {
        if (prevSavedFile != null) {
          listener.window.docEditor.setSavedFile(prevSavedFile);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
