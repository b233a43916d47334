/*
 * Runs pasteMultiple on its own thread; on any exception it logs the error and falls back to a
 * normal paste in the same window.
 */
package com.t4l.frames;

import com.t4l.error.ErrorManager;

final class PasteMultipleThread extends Thread {
  final FRWindow window;

  PasteMultipleThread(FRWindow window) {
    this.window = window;
  }

  public void run() {
    try {
      window.pasteMultiple();
    } catch (Exception e) {
      System.err.println("The following error occurred while attempting to paste into multiple frames:");
      ErrorManager.println(e);
      System.err.println("... attempting a normal paste operation instead.");
      window.normalPaste();
    }
  }
}
