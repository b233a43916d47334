package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JFrame;

/**
 * Reads every format javax.imageio knows (PNG, JPEG, BMP, TIFF, ...). Subclasses also write one
 * format and offer it in the Export dialog. Export options are read from the preferences.
 */
public class BasicJavaImageToolkit implements ImageToolkit {
	/** The ImageIO format written, or null when nothing is written. */
	final String format;
	/** The name in the Export dialog. */
	final String title;
	/** Whether written images keep their alpha; otherwise they are drawn on white. */
	final boolean alpha;
	final String[] readable, writeable;
	protected ImageToolkitEditor editor;

	public BasicJavaImageToolkit() {
		// Reads every suffix ImageIO has a reader for and writes nothing. With format null,
		// writeImage throws UnsupportedOperationException and getEditor returns null.
		this(null, null, false, ImageIO.getReaderFileSuffixes(), new String[0]);
	}

	protected BasicJavaImageToolkit(String format, String title, boolean alpha, String[] readable, String[] writeable) {
		this.format = format;
		this.title = title;
		this.alpha = alpha;
		this.readable = readable;
		this.writeable = writeable;
	}

	public Image createImage(String filename, String expectedFileType) throws Exception {
		return createImage(new File(filename), expectedFileType);
	}

	public Image createImage(File f, String expectedFileType) throws Exception {
		// A type that is not accepted gives null, so the caller moves on to another toolkit. Data
		// ImageIO does not recognise also ends as null, because toARGB passes null through.
		return accepts(expectedFileType) ? toARGB(ImageIO.read(f)) : null;
	}

	public Image createImage(byte[] data, int offset, int length, String expectedFileType) throws Exception {
		return accepts(expectedFileType) ? toARGB(ImageIO.read(new ByteArrayInputStream(data, offset, length))) : null;
	}

	public Image createImage(byte[] data, String expectedFileType) throws Exception {
		// Reads the whole array.
		return createImage(data, 0, data.length, expectedFileType);
	}

	/** An unknown (null or empty) type is tried too; ImageIO recognises the data itself. */
	boolean accepts(String type) {
		if (type == null || type.length() == 0) return true;
		for (int i = 0; i < readable.length; i++)
			if (readable[i].equalsIgnoreCase(type)) return true;
		return false;
	}

	/** The image as TYPE_INT_ARGB, which the rest of ImageUtilities expects; null stays null. */
	static BufferedImage toARGB(BufferedImage bi) {
		// An image that is already ARGB is returned as it is, not copied.
		if (bi == null || bi.getType() == BufferedImage.TYPE_INT_ARGB) return bi;
		BufferedImage r = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = r.createGraphics();
		// Drawing converts any source type. The new image starts with all pixels zero, so
		// transparent source pixels stay transparent.
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return r;
	}

	public String[] getReadableFileTypes() {
		return readable;
	}

	public String[] getWriteableFileTypes() {
		return writeable;
	}

	public boolean isEditable(String type) {
		return false;
	}

	public void editFileType(String type, String settings, JFrame host) {
		// isEditable is always false here, so no type has options to edit.
		throw new UnsupportedOperationException();
	}

	public String writeImage(Paintable p, File f, String type, Object settings) {
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				return writeImage(p, out, type, settings);
			}
			finally {
				// The stream is closed even when writing fails. writeImage on the stream catches
				// everything itself, so only opening or closing failures reach this catch.
				out.close();
			}
		}
		catch (IOException e) {
			ErrorManager.println(e);
			return "The file \"" + f.getName() + "\" could not be written: " + e.getMessage();
		}
	}

	/** Writes the paintable in this toolkit's one format, whatever type is asked for. */
	public String writeImage(Paintable p, OutputStream os, String type, Object settings) {
		// This is thrown outside the try so that it reaches the caller, which then skips this
		// toolkit.
		if (format == null) throw new UnsupportedOperationException();
		try {
			int w = p.getWidth(), h = p.getHeight();
			BufferedImage bi = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			// A TYPE_INT_RGB image starts black, so it is filled with white first. Otherwise
			// transparent areas of the paintable would come out black.
			if (!alpha) {
				g.setColor(Color.white);
				g.fillRect(0, 0, w, h);
			}
			p.paint(g, true);
			g.dispose();
			write(bi, os);
			return null;
		}
		catch (Throwable t) {
			ErrorManager.println(t);
			return "The " + title + " image could not be exported, because a " + t.getClass().getName() + " occurred.  Please see the error log for more details.";
		}
	}

	/** Encodes the image onto the stream, which stays open. */
	protected void write(BufferedImage bi, OutputStream os) throws IOException {
		// If there is no writer for the format, next() throws NoSuchElementException. writeImage
		// turns that into a message.
		ImageWriter w = (ImageWriter) ImageIO.getImageWritersByFormatName(format).next();
		ImageOutputStream out = ImageIO.createImageOutputStream(os);
		try {
			w.setOutput(out);
			w.write(null, new IIOImage(bi, null, null), getWriteParam(w));
		}
		finally {
			// The writer is disposed and the image stream closed even when encoding fails.
			w.dispose();
			out.close();
		}
	}

	/** The encoder options, or null for the defaults. */
	protected ImageWriteParam getWriteParam(ImageWriter w) {
		return null;
	}

	/** Toolkits that write get an editor without options of their own. */
	public ImageToolkitEditor getEditor() {
		// Toolkits with no format get no editor, so toolkits that only read stay out of the Export
		// dialog.
		if (editor == null && format != null) editor = new AbstractToolkitEditor(this, title) {};
		return editor;
	}
}
