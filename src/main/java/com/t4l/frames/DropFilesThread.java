/*
 * Works through a dropped file list on its own thread and routes each visible file to the window.
 * Audio goes to addAudioFile, files with the FR_FILE or VBD_FILE suffix are opened, folders go to
 * addFolder, and anything else goes to addFrame. The first Action returned is left as it is and
 * each later one is marked transparent. Names of files that yield no Action are gathered and
 * reported together in one UnsupportedFileException after the loop.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.visual.VisualMember;

import java.io.File;
import java.util.List;

final class DropFilesThread extends Thread {
  final EmptyPanelDropListener listener;

  /**
   * Raw list from the drop transfer; each element is cast to File.
   */
  private final List files;
  
  DropFilesThread(EmptyPanelDropListener listener, List list) {
    this.listener = listener;
    
    files = list;
  }
  
  public void run() {
    String unsupportedFiles = "";
    Action action;
    boolean foundActionYet = false;

    for (int i = 0; i < files.size(); i++) {
      File file = (File)files.get(i);
      String suffix = MiscIO.getSuffix(file.getName());

      if ((!file.isHidden())) {
        if (!file.isDirectory()
            && AudioUtilities.getFilenameFilter().accept(file.getParentFile(), file.getName())) {
          // The drag name is read once and the table is cleared, so only the first audio file in a
          // drop gets it and later ones see null.
          String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
          VisualMember.DRAG_HASHTABLE.clear();
          listener.panel.window.addAudioFile(file, name);
        } else if (!file.isDirectory()
                   && (suffix.equalsIgnoreCase(Tech4Learning.FR_FILE)
                       || suffix.equalsIgnoreCase(Tech4Learning.VBD_FILE))) {
          listener.panel.window.open(file);
        } else {
          action = null;
        
          try {
            if (file.isDirectory()) {
              action = listener.panel.window.addFolder(file);
            } else {
              action = listener.panel.window.addFrame(file, true);
            }
          } catch (Exception e) {
            ErrorManager.println(e);
            // A cancel stops the whole drop: files already added stay added, and no
            // unsupported-file report is made.
            if (e instanceof UserCancelledException) return;
          }
          
          if (action != null) {
            if (!foundActionYet) {
              foundActionYet = true;
            } else {
              action.setTransparent(true);
            }
          } else {
            unsupportedFiles += (file.getName() + "\n");
          }
        } 
      }
    }
    
    if (unsupportedFiles.length() > 0) {
      throw new UnsupportedFileException(FRWindow.strings.get("UnsupportedError1")
                                           +unsupportedFiles);
    }
  }
}
