/*
 * Dispatches window commands by comparing the event source, by identity, with the window's action
 * objects and menu items. Quick edits such as cut, undo or selection call the window directly.
 * File loading, saving, opening and animation making run on separate threads that receive this
 * listener. Shape commands build a template sized by width and put the canvas panel into a shape
 * mode, and lastAddedText carries the time of the last text box between calls.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.ba.SimpleBatchConverter;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;

import java.awt.Polygon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.tree.TreePath;

final class FRWindowActionListener implements ActionListener {
  /**
   * Side in pixels for new triangles, circles and rectangles; the constructor sets it to 200.
   */
  int width;
  /**
   * Time in milliseconds of the last added text box; starting at 0 lets the first request through.
   */
  long lastAddedText;
  final FRWindow window;

  FRWindowActionListener(FRWindow window) {
    this.window = window;
    width = 200;
    lastAddedText = 0;
  }

  public void actionPerformed(ActionEvent e) {
    Object src = e.getSource();

    // Buttons other than ImageButton are replaced by their Swing Action when they have one, so a
    // menu item and a button backed by the same action both match the comparisons below; an
    // ImageButton is matched as itself.
    if (!(src instanceof ImageButton)
     && (src instanceof AbstractButton)) {
      Action action = ((AbstractButton)src).getAction();
      if (action != null) src = action;
    }
    if (src == window.actions.openBatchConverter) {
      WindowManager.preparingDialog();
      // The batch converter dialog is built once and kept on the window; later requests show that
      // same instance.
      if (window.bcDialog == null) {
        window.bcDialog = SimpleBatchConverter.makeDialog(window,
                                                   FRWindow.strings.get("BatchConverterDialogTitle"),
                                                   FRWindow.strings.get("BatchConverterWelcomeText"));
      } else {
        window.bcDialog.show();
      }
    } else if (src == window.actions.doChromakeying) {
      WindowManager.preparingDialog();
      window.setProjectChromakey();
    } else if (src == window.clearGuidesItem) {
      // Guides are cleared only when a canvas panel exists and its guides are not locked.
      if ((window.vcp != null)
       && (!window.vcp.getGuides().areLocked())) {
        window.vcp.clearGuides();
      }
    } else if (src == window.actions.resize) {
      WindowManager.preparingDialog();
      if (window.canvasDimensionEditor == null) {
        window.canvasDimensionEditor = new FRCanvasDimensionEditor(window);
      }
      window.canvasDimensionEditor.showDialog();
    } else if (src == window.actions.newAnimation) {
      WindowManager.preparingDialog();
      long t = System.currentTimeMillis();
      // We don't allow more than one animation to be opened in 500ms.
      if (t - FRWindow.lastNewAnimationTime < 500) {
        // The stored time lies 500 ms beyond creation, so any request up to about 1000 ms after a
        // new window was made stops here.
        return;
      }
      int openDocs = WindowManager.getOpenWindowCount();
      // At most five windows may be open; a sixth request shows an error instead.
      if (openDocs >= 5) {
        MessageDialog.showErrorDialog(window, FRWindow.strings.get("OpeningExceedingMaxError"));
        return;
      }
      FRWindow newWindow = new FRWindow();
      WindowManager.handleNewFrame(newWindow, true, false, false);
      FRWindow.lastNewAnimationTime = System.currentTimeMillis() + 500;
    } else if (src == window.actions.openAnimation) {
      WindowManager.preparingDialog();
      Thread thread = new OpenAnimationThread(this);
      thread.start();
    } else if (src == window.actions.makeAnimation) {
      WindowManager.preparingDialog();
      // The toolbar entry is disabled before the thread starts, so it cannot be pressed again from
      // the toolbar until something enables it.
      window.toolbar.setEnabled(window.actions.makeAnimation, false);
      Thread thread = new MakeAnimationThread(this);
      thread.start();
    } else if (src == window.actions.stepNext) {
      // Moves the selection to the next canvas; at the last canvas nothing changes. window.vcp
      // must not be null here.
      VisualCanvas vc = window.vcp.getCanvas();
      if (vc != null) {
        vc = vc.getNextCanvas();
        if (vc != null) {
          window.docEditor.getSelectionModel().setSelection(new Object [] { vc });
        }
      }
    } else if (src == window.actions.collapse) {
      window.frameTree.collapseNodes();
      window.updateMenus();
    } else if (src == window.actions.expand) {
      window.frameTree.expandNodes();
      window.updateMenus();
    } else if ((src == window.actions.addShape)
            || (src == window.actions.addAudio)) {
      // Do nothing.
    } else if (src == window.actions.stepPrev) {
      // Like step next but toward the previous canvas; at the first canvas the selection stays.
      VisualCanvas vc = window.vcp.getCanvas();
      if (vc != null) {
        vc = vc.getPreviousCanvas();
        if (vc != null) {
          window.docEditor.getSelectionModel().setSelection(new Object [] { vc });
        }
      }
    } else if (src == window.actions.rename) {
      // Tab 0 is the frame tree, where the lead selected node is edited; otherwise the storyboard
      // list edits its lead cell, and -1 means nothing is selected.
      if (window.leftTabs.getSelectedIndex() == 0) {
        TreePath path = window.frameTree.getLeadSelectionPath();
        if (path != null) {
          window.frameTree.startEditingAtPath(path);
        }
      } else {
        int i = window.storyboard.list.getLeadSelectionIndex();
        if (i != -1) {
          window.storyboard.list.editCellName(i);
        }
      }
    } else if (src == window.actions.cut) {
      window.cut();
    } else if (src == window.actions.copy) {
      window.copy();
    } else if (src == window.actions.paste) {
      window.paste();
    } else if (src == window.actions.pasteMultiple) {
      Thread thread = new PasteMultipleListenerThread(this);
      thread.start();
    } else if (src == window.actions.selectAll) {
      window.selectAll();
    } else if (src == window.actions.selectSimilar) {
      window.selectSimilar();
    } else if (src == window.actions.cropToGuides) {
      window.cropToGuides();
    } else if (src == window.actions.transition) {
      window.rightTabs.setSelectedIndex(0);
      window.transitionPanel.activate();
    } else if (src == window.actions.textEffect) {
      window.rightTabs.setSelectedIndex(0);
      window.textEffectPanel.activate();
    } else if (src == window.actions.unselect) {
      window.unselect();
    } else if (src == window.actions.duplicate) {
      window.duplicate();
    } else if (src == window.actions.delete) {
      window.delete(false);
    } else if (src == window.actions.undo) {
      window.actionManager.undo();
    } else if (src == window.actions.redo) {
      window.actionManager.redo();
    } else if (src == window.actions.addFrameBlank) {
      window.addFrame(null);
    } else if (src == window.actions.addFrameFile) {
      WindowManager.preparingDialog();
      // The dialog lists images, movies and project files together, and the chosen file is then
      // routed by type.
      FilenameFilter c = new CombinedFilenameFilter(Tech4Learning.getGraphicImageMovieFileFilter(),
                                                    Tech4Learning.getFRVBDFileFilter(),
                                                    FRWindow.strings.get("SupportedFiles"));
      File file = MiscIO.openFileDialog(null, window, c,
                                        FRWindow.strings.get("SupportedImageTypes"));
      if (file != null) {
        // Project files are merged in through addFRFile. A null from addFrame means the file could
        // not become a frame, and an UnsupportedFileException naming it is thrown.
        if (Tech4Learning.getFRVBDFileFilter().accept(file.getParentFile(), file.getName())) {
          window.addFRFile(file);
        } else if (window.addFrame(file, true) == null) {
          throw new UnsupportedFileException(FRWindow.strings.get("UnsupportedError1") + file.getName());
        }
      }
    } else if (src == window.actions.addFrameFolder) {
      WindowManager.preparingDialog();
      File file = MiscIO.openFolderDialog(null, window, FRWindow.strings.get("ChooseFolderDialogTitle"));
      if (file != null) {
        // Folder contents load on a separate thread; a cancelled dialog gives null and nothing
        // starts.
        Thread thread = new LoadFolderThread(this, file);
        thread.start();
      }
    } else if (src == window.actions.addShapeTriangle) {
      Polygon p = new Polygon();
      // With width 200, the apex is at (100, 0) because 200 / 2 is integer division. The base
      // corners sit at height (int)(200 * cos 30° + 0.5) = (int)173.7 = 173, giving (0, 173) and
      // (200, 173). The last point repeats the apex to close the outline.
      p.addPoint((int)(width / 2 + 0.5), 0);
      p.addPoint(0, (int)(width * Math.cos(Math.toRadians(30)) + 0.5));
      p.addPoint(width, (int)(width * Math.cos(Math.toRadians(30)) + 0.5));
      p.addPoint((int)(width / 2 + 0.5), 0);

      VisualShape s = new VisualShape(p, true);

      window.vcp.setAction(window.actions.addShapeTriangle);
      window.vcp.setShapeMode(s);
    } else if (src == window.actions.addShapeCircle) {
      // Circle and rectangle both fill a width by width box at the origin, 200 by 200 by default.
      VisualShape s = new VisualShape(new Ellipse2D.Float(0.0f, 0.0f, width, width), true);
      window.vcp.setAction(window.actions.addShapeCircle);
      window.vcp.setShapeMode(s);
    } else if (src == window.actions.addShapePolygon) {
      window.vcp.setAction(window.actions.addShapePolygon);
      // No template here: the panel switches to freehand mode so the user draws the polygon.
      window.vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
    } else if (src == window.actions.addShapeStar) {
      Polygon star = new Polygon();
      // A five-pointed star in a fixed 100 by 94 pixel box, not scaled by width; the last point
      // repeats the first.
      star.addPoint(50, 0);
      star.addPoint(38, 36);
      star.addPoint(0, 36);
      star.addPoint(32, 58);
      star.addPoint(19, 94);
      star.addPoint(50, 72);
      star.addPoint(81, 94);
      star.addPoint(68, 58);
      star.addPoint(100, 36);
      star.addPoint(62, 36);
      star.addPoint(50, 0);
      
      VisualShape s = new VisualShape(star);
      window.vcp.setAction(window.actions.addShapePolygon);
      window.vcp.setShapeMode(s);
    } else if (src == window.actions.addShapeRectangle) {
      VisualShape s = new VisualShape(new Rectangle2D.Float(0.0f, 0.0f, width, width), true);
      window.vcp.setAction(window.actions.addShapeRectangle);
      window.vcp.setShapeMode(s);
    } else if (src == window.actions.addText) {
      // Captured before the new box is added, so the check below compares against the box that was
      // selected beforehand.
      Object sel = window.getSelectionModel().getLeadingSelection();
      long currentTime = System.currentTimeMillis();
      // A second request within 500 ms of the last added box is ignored.
      if (currentTime - lastAddedText < 500) return;

      // Add a new text box to the scene.
      VisualTextBox m = new VisualTextBox(FRWindow.ORIGINAL_TEXT_BOX_TEXT, true);
      window.formatDefaultTextbox(m, null);
      window.add(m, 0, true, true);
      window.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE);

      if ((sel instanceof VisualTextBox)
       || (sel instanceof VisualScrollPane)) {
        // If the previously selected textbox was never edited and the new one
        // ends up exactly on top of it, nudge the new one right and down by 20px.
        VisualMember v = (VisualMember)sel;
        boolean d = false;
        if (v instanceof VisualTextBox) {
          d = ((VisualTextBox)v).isDeleteTextWhenEditingBegins();
        } else {
          // For a scroll pane, child 0 must be a VisualTextBox or this cast fails.
          d = ((VisualTextBox)((VisualScrollPane)v).getChildAt(0)).isDeleteTextWhenEditingBegins();
        }
        boolean s = v.getBounds().equals(m.getBounds());
        if ((d) && (s)) {
          m.translate(20, 20);
        }
      }
      // The timestamp is taken after the box is placed, so the 500 ms window counts from the end
      // of this work.
      lastAddedText = System.currentTimeMillis();
    } else if (src == window.actions.addImage) {
      WindowManager.preparingDialog();
      File file = MiscIO.openFileDialog(null, window, Tech4Learning.getGraphicImageFileFilter(),
                                        FRWindow.strings.get("SupportedImageFiles"));

      if (file != null) {
        // The chosen image loads on a separate thread; a cancelled dialog gives null and nothing
        // starts.
        Thread thread = new LoadImageThread(this, file);
        thread.start();
      }
    } else if (src == window.actions.addAudioFile) {
      WindowManager.preparingDialog();
      window.addAudioFile(null, null);
    } else if (src == window.actions.addAudioRecord) {
      WindowManager.preparingDialog();
      AudioEntry r = AudioUtilities.record(window);
      if (r != null) {
        window.addAudioEntry(r, null);
      }
    } else if (src == window.actions.saveAnimation) {
      WindowManager.preparingDialog();
      // Save and revert each run on a new thread and pass the same "save" string.
      Thread thread = new SaveAnimationThread(this, "save");
      thread.start();
    } else if (src == window.actions.revertAnimation) {
      WindowManager.preparingDialog();
      Thread thread = new RevertAnimationThread(this, "save");
      thread.start();
    } else if (src == window.actions.saveAnimationAs) {
      WindowManager.preparingDialog();
      Thread t = new SaveAsThread(this);
      t.start();
    } else if (src == window.actions.closeAnimation) {
      WindowManager.preparingDialog();
      window.close();
    } else if (src == window.actions.newGroup) {
      window.createNewGroup(false);
    } else if (src == window.actions.group) {
      window.createNewGroup(true);
    } else if (src == window.actions.ungroup) {
      window.ungroup();
    } else {
      // Any unmatched source is only logged to standard error; addShape and addAudio are matched
      // above and do nothing, so they are not logged.
      System.err.println("Unrecognized action: "+src);
    }
  }
}
