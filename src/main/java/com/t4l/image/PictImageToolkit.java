/*
 * Reads PICT images through the Jimi PICT decoder and writes them through a Jimi "image/pict"
 * writer. The File and byte-array createImage overloads check the expected type, wrap the data in
 * a stream and pass it to createImage(InputStream), which does the decoding. The File form of
 * writeImage opens a stream and passes it to the OutputStream form, which first flattens the
 * picture onto a white background. The readable types are fixed once, when the class loads, and
 * depend on what QTMiddleMan.isQTJavaWorking() returns at that time.
 */
package com.t4l.image;

import com.sun.jimi.core.Jimi;
import com.sun.jimi.core.JimiDecoderFactory;
import com.sun.jimi.core.JimiException;
import com.sun.jimi.core.JimiImageFactory;
import com.sun.jimi.core.JimiReader;
import com.sun.jimi.core.JimiWriter;
import com.sun.jimi.core.MemoryJimiImageFactory;
import com.sun.jimi.core.decoder.pict.PICTDecoderFactory;
import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.PictImageToolkitEditor;
import com.t4l.qt.QTMiddleMan;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

public class PictImageToolkit implements ImageToolkit {

  /**
   * If QTMiddleMan.isQTJavaWorking() returns true, this toolkit reports no readable types;
   * otherwise it reports "pct" and "pict". Because the result is stored in a static final field,
   * it is not checked again later.
   */
  private static String[] createReadableTypes() {
    if (QTMiddleMan.isQTJavaWorking()) {
      return new String[0];
    }
    else {
      return new String[] {"pct", "pict"};
    }
  }

  public static final String[] readable = createReadableTypes();
  public static final String[] writeable = new String[] {"pct"};
  
  public Image createImage(String filename, String expectedFileType) throws Exception {
    return createImage(new java.io.File(filename), expectedFileType);
  }
  public Image createImage(java.io.File f, String expectedFileType) throws Exception {
    if (expectedFileType != null) {
      // Only the readable types "pct" and "pict", or null, are accepted here.
      if (expectedFileType.equals("pct") == false && expectedFileType.equals("pict") == false) {
        return null;
      }
    }
    // The finally block closes this stream even if decoding throws, because
    // createImage(InputStream) leaves the stream open.
    InputStream in = new java.io.FileInputStream(f);
    try {
      return createImage(in);
    }
    finally {
      in.close();
    }
  }
  /**
   * Uses the same type filter as the File overload. For example, "png" returns null without
   * reading any bytes.
   */
  public Image createImage(byte[] array, int offset, int length, String expectedFileType) throws Exception {
    if (expectedFileType != null) {
      if (expectedFileType.equals("pct") == false && expectedFileType.equals("pict") == false) {
        return null;
      }
    }
    return createImage(new java.io.ByteArrayInputStream(array, offset, length));
  }
  /**
   * Covers the whole array; a null array throws NullPointerException when array.length is read.
   */
  public Image createImage(byte[] array, String expectedFileType) throws Exception {
    return createImage(array, 0, array.length, expectedFileType);
  }
    
  /**
   * Builds a reader from an in-memory image factory and a PICT decoder factory over the caller's
   * stream, and puts it in blocking mode before asking it for a producer.
   */
  public Image createImage(InputStream in) throws Exception {
    MemoryJimiImageFactory memoryFactory = new MemoryJimiImageFactory();
    PICTDecoderFactory decoderFactory = new PICTDecoderFactory();
    MyReader reader = new MyReader(this, memoryFactory, decoderFactory, in);
    reader.setBlocking(true);
    
    ImageProducer myProducer = reader.getImageProducer();
    java.awt.Image i = java.awt.Toolkit.getDefaultToolkit().createImage(myProducer);
    if (i != null) {
      // AWT's getWidth/getHeight return -1 while a dimension is unknown. Either value being -1 is
      // treated as a failed decode, so the method returns null.
      if (i.getWidth(null) == -1 || i.getHeight(null) == -1) return null;
    }
    return i;
  }
  
  public String[] getReadableFileTypes() { return readable; }
  public String[] getWriteableFileTypes() { return writeable; }

  public boolean isEditable(String type) {
    return false;
  }
  
  /**
   * isEditable always returns false, so callers are expected to check it before calling this,
   * which always throws.
   */
  public void editFileType(String type, String settings, JFrame host) {
    throw new UnsupportedOperationException();
  }
  
  public String writeImage(Paintable paintable, File file, String type, Object settings) {
    try {
      FileOutputStream out = new FileOutputStream(file);
      String s = writeImage(paintable, out, type, settings);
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

  /**
   * The type and settings arguments are ignored; every image is written as "image/pict".
   */
  public String writeImage(Paintable paintable, OutputStream os, String type, Object settings) {
    java.awt.image.BufferedImage theImage;
    java.awt.image.BufferedImage newImage = null;
    // A BufferedImagePaintable's own image is used directly. Any other paintable is painted into a
    // checked-out ARGB image.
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
    
    // The size comes from the paintable, not from theImage. Filling with white and then drawing
    // the source over it makes transparent pixels white and half-transparent pixels blend toward
    // white.
    java.awt.image.BufferedImage fImage = ImageUtilities.checkoutImage(paintable.getWidth(), paintable.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = fImage.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, fImage.getWidth(), fImage.getHeight());
    g.drawImage(theImage, 0, 0, null);
    g.dispose();
    theImage = fImage;
    
    String error = null;
    try {
      JimiWriter writer = Jimi.createJimiWriter("image/pict", os);
      writer.setSource(theImage);
      writer.putImage(os);
    }
    catch (Exception e) {
      // A write failure is returned as a message, so the caller does not take it for success.
      System.err.println(e);
      error = "An error occurred while trying to export a pict image: " + e;
    }
    
    // newImage is still null when the paintable was a BufferedImagePaintable. Both checked-out
    // images are handed back after the write, whether or not it failed.
    ImageUtilities.checkinImage(newImage);
    ImageUtilities.checkinImage(fImage);
    
    return error;
  }
  /**
   * Passes the factories and the stream to JimiReader and keeps a reference to the owning toolkit.
   */
  static class MyReader extends JimiReader {
    final PictImageToolkit toolkit;
    protected MyReader(PictImageToolkit toolkit, JimiImageFactory imageFactory, JimiDecoderFactory decoderFactory, InputStream bytes) throws JimiException {
      super(imageFactory, decoderFactory, bytes);
      this.toolkit = toolkit;
    }
  }
  ImageToolkitEditor editor;
  /**
   * The editor is created on the first call and reused after that.
   */
  public ImageToolkitEditor getEditor() {
    if (editor == null) {
      editor = new PictImageToolkitEditor(this);
    }
    return editor;
  }
}
