package com.t4l.image;

import com.t4l.awt.ColorReducer;
import com.t4l.awt.Paintable;
import com.t4l.gif.Gif;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

public class GifImageToolkit implements ImageToolkit {
  /**
   * These are the type names this toolkit accepts for reading, and the capitalised four-letter
   * forms sit alongside "gif". The three-argument and four-argument createImage methods, however,
   * only accept "gif" or null as the expected type.
   */
  public static final String[] gifNames = new String[] {"gif", "GIFf", "GIFF"};
  public static final String[] gif = new String[] {"gif"};
  public static final String[] empty = new String[0];
  /**
   * Creates an image from a file that exists and the specified type
   * if the operation is successful
   * or null if no image could be creaetd.
   * Throws an exception if the image could not be created due to an
   * unexpected error.
   * @param expectedFileType, a string identifying the type of file to expect.  If the type is not known, the expectedFileType may be null.
   */
  public java.awt.Image createImage(String filename, String expectedFileType) throws Exception {
    return createImage(new File(filename), expectedFileType);
  }
  
  /**
   * Creates an image from a file that exists and the specified type
   * if the operation is successful
   * or null if no image could be creaetd.
   * Throws an exception if the image could not be created due to an
   * unexpected error.
   * @param f the file from which to create an image
   * @param expectedFileType, a string identifying the type of file to expect.  If the type is not known, the expectedFileType may be null.
   */
  public java.awt.Image createImage(java.io.File f, String expectedFileType) throws Exception {
    if (expectedFileType != null) {
      if (expectedFileType.equals("gif") == false) {
        return null;
      }
    }
    InputStream in = new FileInputStream(f);
    try {
      return createImage(in);
    }
    finally {
      in.close();
    }
  }
  /**
   * Creates an image from a byte array representing the image data.
   * If the operation is successful, an image is created and returned.
   * If no image could be created, null is returned.
   * Throws an exception if the image could not be created due to an
   * unexpected error.
   * The offset and length indicates the bytes in the byte array that are the image data.
   * @param expectedFileType, a string identifying the type of file to expect.  If the type is not known, the expectedFileType may be null.
   */
  public java.awt.Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
    if (expectedFileType != null) {
      if (expectedFileType.equals("gif") == false) {
        return null;
      }
    }
    return createImage(new java.io.ByteArrayInputStream(array, offset, length));
  }
  /**
   * Creates an image from a byte array representing the image data.
   * If the operation is successful, an image is created and returned.
   * If no image could be created, null is returned.
   * Throws an exception if the image could not be created due to an
   * unexpected error.
   * @param expectedFileType, a string identifying the type of file to expect.  If the type is not known, the expectedFileType may be null.
   */
  public java.awt.Image createImage(byte[] array, String expectedFileType) throws Exception {
    return createImage(array, 0, array.length, expectedFileType);
  }
    
  /**
   * Renders the first frame of the gif read from the InputStream.
   * The InputStream is NOT closed.
   */
  public java.awt.Image createImage(InputStream in) throws Exception {
    Gif gif = new Gif(in);
    return gif.renderFrame(0);
  }
  
  public String[] getReadableFileTypes() { return gifNames; }
  public String[] getWriteableFileTypes() { return gif; }

  public boolean isEditable(String type) {
    if (type != null && type.equals("gif") == false) {
      return false;
    }
    return true;
  }
  
  public static GifFramePanel getGifFramePanel() {
    return new GifFramePanel();
  }
  
  GifFramePanel gifFramePanel;
  
  public void editFileType(String type, String settings, JFrame host) {
    if (gifFramePanel == null) gifFramePanel = getGifFramePanel();
    gifFramePanel.setSettings(settings);
    gifFramePanel.showDialog(host, "Gif Options", true, true);
  }
  
  static public void exportGif(BufferedImage bi, java.io.OutputStream out, int numColors, boolean grayscale, boolean standard, boolean applyDiffusion) throws Exception {
    long start = System.currentTimeMillis();
    java.awt.image.IndexColorModel model;
    if (grayscale){
      byte[] grayValues = new byte[numColors];
      for (int i = 0; i < grayValues.length; i++) {
        // Spreads numColors gray levels evenly from 0 to 255. With numColors 4 the levels are 0,
        // 85, 170 and 255. A numColors of 1 divides by zero, and a numColors of 0 or less fails on
        // the array size.
        grayValues[i] = (byte)(i*255/(grayValues.length-1));
      }
      // The grayscale palette has exactly numColors entries. IndexColorModel requires at most 256
      // entries for 8 bits.
      model = new java.awt.image.IndexColorModel(8, grayValues.length, grayValues, grayValues, grayValues);
    }
    else if(standard){
      int[] array = new int[256];
      int i = 0;
      // The first 216 entries are a 6x6x6 colour cube, each channel stepping by 51, packed as RGB.
      for (i = 0; i < 216; i++){
        array[i] = (i/36*51 << 16) | (i/6%6*51 << 8) | i%6*51;
      }
      for (i = 216; i < 256; i++){
        // The last 40 entries are grays of level (i-216)*256/40. Index 216 gives 0 and index 255
        // gives 249.
        array[i] = (i-216)*256/40*0x10101;
      }
      // In this model the alpha flag is false and the transparent index is -1, so no palette entry
      // is transparent.
      model = new java.awt.image.IndexColorModel(8, 256, array, 0, false, -1, 0);
    }
    else {
      // Builds an adaptive palette of at most numColors entries from the colours actually present
      // in bi.
      ColorReducer cr = new ColorReducer();
      cr.addImage(bi);
      cr.reduceTo(numColors);
      model = cr.getIndexColorModel(false);
    }
    
    start = System.currentTimeMillis();
    BufferedImage bi2 = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, model);
    java.awt.Graphics g = bi2.getGraphics();
    // Drawing the source into the indexed image maps each pixel onto the nearest palette colour.
    // The applyDiffusion argument is never read in this method.
    bi2.getGraphics().drawImage(bi, 0, 0, null);
    g.dispose();
    
    start = System.currentTimeMillis();
    // A transparent index of -1 is passed both here and to setLogicalDisplay, to match the model,
    // which has no transparent entry.
    Gif gifenc = new Gif(model, -1);
    // Only one frame is encoded. The logical screen is sized to that frame so the frame fills it.
    gifenc.addFrame(bi2, true);
    gifenc.setLogicalDisplay(new Dimension(bi2.getWidth(), bi2.getHeight()), -1);
    gifenc.encode(out);
    start = System.currentTimeMillis();
    // Flushing bi also releases resources belonging to the caller's image, not only the local
    // copy.
    bi.flush();
    bi2.flush();
  }
  
  public String writeImage(Paintable paintable, File file, String fileType, Object settings) {
    try {
      // If writeImage fails with an unchecked error, the stream is not closed on that path. Any
      // Throwable is turned into a message instead of being thrown.
      FileOutputStream out = new FileOutputStream(file);
      String s = writeImage(paintable, out, fileType, settings);
      out.close();
      return s;
    }
    catch (java.io.IOException e) {
      com.t4l.error.ErrorManager.println(e);
      return "An IO error occurred while trying to prepare the file to write to.";
    }
    catch (Throwable t) {
      com.t4l.error.ErrorManager.println(t);
      return t.toString();
    }
  }
  public String writeImage(Paintable paintable, OutputStream os, String fileType, Object settings) {
    java.awt.image.BufferedImage newImage = null;
    java.awt.image.BufferedImage theImage;
    // A BufferedImagePaintable's image is exported directly. Any other paintable is rendered into
    // a pooled ARGB image first.
    if (paintable instanceof BufferedImagePaintable) {
      theImage = ((BufferedImagePaintable)paintable).image;
    }
    else {
      newImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB);
      theImage = newImage;
      Graphics2D g = theImage.createGraphics();
      paintable.paint(g, true);
      g.dispose();
    }
    String error = null;
    try {
      // The export settings come from roaming preferences, not from the settings argument. The
      // defaults are 256 colours and the adaptive palette.
      exportGif(theImage, os, PreferenceManager.roaming.getInt("gifimagetoolkit.gifFrameExport.colors", 256),
                PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.grays", false),
                PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.basic", false),
                PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.diffusion", false));
    }
    catch (Throwable t) {
      com.t4l.error.ErrorManager.println(t);
      error = "An error occurred while trying to export a gif image.  Please see the error log for more information.";
    }
    // The pooled image is checked back in even when the export failed. newImage is null when the
    // paintable's own image was used.
    ImageUtilities.checkinImage(newImage);
    return error;
  }
  GifImageToolkitEditor editor;
  public ImageToolkitEditor getEditor() {
    // Always returns null, so callers get no editor for GIF; the editor field is never assigned.
    return null;
  }
}
