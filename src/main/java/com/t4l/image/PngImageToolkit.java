/*
 * Writes PNG files only: every createImage overload returns null and the readable type list is
 * empty. The OutputStream form of writeImage renders the paintable into a checked-out ARGB image,
 * either on white or on a cleared transparent background, depending on the
 * "pngimagetoolkit.transparency" preference (default true). It then encodes the result with
 * exportPNG using the smallest settings. The File form wraps this call and turns any Throwable
 * into a message. The static exportPNG helpers work without an instance and can also write to
 * numbered files in the working directory.
 */
package com.t4l.image;

import com.keypoint.PngEncoder;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;

public class PngImageToolkit implements ImageToolkit {
  /**
   * Shared instance returned by getToolkit. Only the first constructed instance is stored here. If
   * getToolkit is called before any construction, it creates an instance, and that instance stores
   * itself here.
   */
  static PngImageToolkit toolkit;
  public PngImageToolkit() {
    if (toolkit == null) {
      toolkit = this;
    }
  }
  public static PngImageToolkit getToolkit() {
    if (toolkit != null) {
      return toolkit;
    }
    else return new PngImageToolkit();
  }
  /**
   * Reading is not supported, which matches the empty readable type list.
   */
  public Image createImage(String filename, String expectedFileType) {
    return null;
  }
  public Image createImage(java.io.File f, String expectedFileType) throws Exception {
    return null;
  }
  public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
    return null;
  }
  public Image createImage(byte[] array, String expectedFileType) throws Exception {
    return null;
  }
  /**
   * Returns whether or not the file type specified is editable
   */
  public boolean isEditable(String type) {
    return false;
  }
  public void editFileType(String type, String settings, JFrame host) {
    throw new UnsupportedOperationException("The PngImageToolkit does not support editing the export settings.");
  }
  
  String[] writeableTypes = new String[] {"png"};
  String[] readableTypes = new String[0];
  public String[] getWriteableFileTypes() {return writeableTypes;}
  public String[] getReadableFileTypes() {return readableTypes;}
  
  /**
   * On success this returns the stream form's result, which is null after a clean write. On any
   * Throwable the stream is closed quietly and an error message is returned.
   */
  public String writeImage(Paintable paintable, File file, String fileType, Object settings) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      String s = writeImage(paintable, out, fileType, settings);
      out.close();
      return s;
    }
    catch (Throwable e) {
      if (out != null) {
        try {out.close();} catch (IOException e2) { }
      }
      ErrorManager.println(e);
      return "The PNG image could not be exported, because a " + e.getClass().getName() + " exception occurred.  Please see the error log for more details.";
    }
  }
  /**
   * The type and settings arguments are unused. The transparency preference is read again on every
   * call.
   */
  public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {
    boolean transparency = PreferenceManager.roaming.getBoolean("pngimagetoolkit.transparency", true);
    boolean vcchanged = false;
    BufferedImage image;
    BufferedImage newImage = null;
    // A BufferedImagePaintable is encoded as it is, so the transparency preference does not affect
    // it.
    if (paintable instanceof BufferedImagePaintable) {
      image = ((BufferedImagePaintable)paintable).image;
    }
    else {
      newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB);
      image = newImage;
      Graphics2D g = image.createGraphics();
      if (transparency == false) {
        g.setColor(Color.white);
        g.fillRect(0, 0, paintable.getWidth(), paintable.getHeight());
      }
      else {
        // The Clear composite makes every pixel fully transparent, whatever the checked-out image
        // held. SrcOver is then restored so that painting blends normally.
        g.setComposite(AlphaComposite.Clear);
        g.fillRect(0, 0, paintable.getWidth(), paintable.getHeight());
        g.setComposite(AlphaComposite.SrcOver);
        // A VisualCanvas with fill active has fill switched off for this paint. vcchanged records
        // this so that fill can be switched back on afterwards.
        if (paintable instanceof VisualCanvas) {
          VisualCanvas vc = (VisualCanvas)paintable;
          if (vc.isFillActive()){
            vcchanged = true;
            vc.setFillActive(false);
          }
        }
      }
      paintable.paint(g, true);
      g.dispose();
    }
    
    if (vcchanged) ((VisualCanvas)paintable).setFillActive(true);
    try {
      exportPNG(image, os, true);
    }
    catch (Exception e) {
      com.t4l.error.ErrorManager.println(e);
      return "The PNG image could not be exported, because a " + e.getClass().getName() + " exception occurred.  Please see the error log for more details.";
    }
    finally {
      // Runs on both the success and the failure path; newImage is null when no image was checked
      // out.
      ImageUtilities.checkinImage(newImage);
    }
    return null;
  }
  PngImageToolkitEditor editor;
  public ImageToolkitEditor getEditor() {
    if (editor == null) {
      editor = new PngImageToolkitEditor(this);
    }
    return editor;
  }
  
  /**
   * Counter shared by the numbered-file helper: the calls produce "Image 0.png", "Image 1.png" and
   * so on. It is incremented before the write, so a failed write still uses up a number. An
   * IOException makes the helper return null.
   */
  private static int ctr = 0;
  public static File exportPNG(java.awt.image.BufferedImage bi) {
    try {
      File file = new File("Image " + ctr++ + ".png");
      exportPNG(bi, file);
      return file;
    }
    catch (java.io.IOException e) {
     return null;
    }
  }
  /**
   * Converts the image with ImageUtilities.createBufferedImage, then writes it to the next
   * numbered file.
   */
  public static File exportPNG(java.awt.Image i) {
    java.awt.image.BufferedImage bi = ImageUtilities.createBufferedImage(i);
    return exportPNG(bi);
  }
  public static void exportPNG(java.awt.image.BufferedImage bi, File file) throws java.io.IOException {
    java.io.FileOutputStream out = new java.io.FileOutputStream(file);
    exportPNG(bi, out, true);
    out.close();
  }
  public static void exportPNG(java.awt.image.BufferedImage bi, java.io.OutputStream os, boolean smallest) throws java.io.IOException {
    int filter = 0;
    int compression = 0;
    // Passing smallest gives the "up" filter (2) and compression 9, the highest zlib level. Otherwise
    // filter 0 and compression 0 are used. The alpha channel is always encoded.
    if (smallest) filter = 2;
    if (smallest) compression = 9;
    
    PngEncoder encoder = new PngEncoder(bi, true, filter, compression);
    // The whole PNG is built in memory as one byte array and written in a single call. The stream
    // is neither flushed nor closed here; the caller keeps ownership of it.
    byte[] data = encoder.pngEncode();
    os.write(data, 0, data.length);
  }
}
