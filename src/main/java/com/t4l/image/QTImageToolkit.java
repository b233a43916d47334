package com.t4l.image;

import com.t4l.io.FileManager;
import com.t4l.qt.QTImage;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;

import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.image.GraphicsImporter;

/**
 * Reads pictures through QuickTime's graphics importer: PICT, which PictImageToolkit leaves to
 * QuickTime while QuickTime works. It writes nothing. ImageUtilities tries it last.
 */
public class QTImageToolkit extends BasicJavaImageToolkit {

	public QTImageToolkit() throws Exception {
		// Nothing is written: writeImage throws UnsupportedOperationException and getEditor
		// returns null.
		super(null, null, false, new String[] {"pct", "pict"}, new String[0]);
		// Throws when QuickTime cannot be opened, so the toolkit is never created then.
		QTSession.open();
	}

	public Image createImage(File f, String expectedFileType) throws Exception {
		if (!accepts(expectedFileType)) return null;
		GraphicsImporter gi = new GraphicsImporter(new QTFile(f));
		QDRect r = gi.getNaturalBounds();
		// A 32-bit drawing surface of the picture's natural size.
		QDGraphics g = new QDGraphics(32, r);
		gi.setGWorld(g, null);
		gi.draw();
		return toARGB(new QTImage(new Dimension(r.getWidth(), r.getHeight()), g).getImage());
	}

	/** QuickTime imports from files, so the data goes through a temporary one. */
	public Image createImage(byte[] data, int offset, int length, String expectedFileType) throws Exception {
		if (!accepts(expectedFileType)) return null;
		// The expected type goes into the temporary file's name so that the importer sees the
		// suffix.
		File f = FileManager.createTempFile(null, "qtimage", expectedFileType, true);
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(data, offset, length);
		}
		finally {
			out.close();
		}
		// The File overload checks the type again and does the import.
		return createImage(f, expectedFileType);
	}
}
