/*
 * Shows a file dialog for project files on its own thread and opens the chosen file in the given
 * window; cancelling throws UserCancelledException out of run.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.io.MiscIO;

import java.io.File;

final class OpenFileThread extends Thread {
  final FRWindow window;

  OpenFileThread(FRWindow window) {
    this.window = window;
  }

  public void run() {
    File file = MiscIO.openFileDialog(null, window,
                                 Tech4Learning.getFRVBDFileFilter(),
                                 FRWindow.strings.get("FRFiles"));

    if (file == null) throw new UserCancelledException();
    window.open(file);
  }
}
