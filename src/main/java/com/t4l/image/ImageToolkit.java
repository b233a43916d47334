package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.image.editors.ImageToolkitEditor;

import java.awt.Image;
import java.io.File;
import java.io.OutputStream;

import javax.swing.JFrame;

/**
 * Reads and writes images of some file types for ImageUtilities. The createImage methods return
 * null when the data or the expected type is not their own; writeImage returns null on success or
 * a message for the user. Throwing UnsupportedOperationException makes the caller skip the toolkit.
 */
public interface ImageToolkit {
	public Image createImage(String filename, String expectedFileType) throws Exception;

	public Image createImage(File f, String expectedFileType) throws Exception;

	public Image createImage(byte[] data, int offset, int length, String expectedFileType) throws Exception;

	public Image createImage(byte[] data, String expectedFileType) throws Exception;

	/**
	 * File suffixes without the dot; BasicJavaImageToolkit matches them ignoring case.
	 */
	public String[] getReadableFileTypes();

	/** The types this toolkit writes; the first one is its default (also used for type ""). */
	public String[] getWriteableFileTypes();

	/** Whether editFileType can show options for this type. */
	public boolean isEditable(String type);

	/**
	 * settings is the toolkit's own settings text.
	 */
	public void editFileType(String type, String settings, JFrame host);

	public String writeImage(Paintable p, File f, String type, Object settings);

	/**
	 * BasicJavaImageToolkit ignores type and settings, reads its options from the preferences, and
	 * leaves os open.
	 */
	public String writeImage(Paintable p, OutputStream os, String type, Object settings);

	/** The panel of export options shown in the Export dialog, or null to stay out of it. */
	public ImageToolkitEditor getEditor();
}
