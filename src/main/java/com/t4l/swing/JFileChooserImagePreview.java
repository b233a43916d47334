package com.t4l.swing;

import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** A file chooser accessory that shows a preview of the selected file. */
public class JFileChooserImagePreview extends JComponent implements PropertyChangeListener {
	/** The size of the preview box; also used for document thumbnails. */
	public static final int width = 150, height = 150;
	private BufferedImage image;
	private File file;

	public JFileChooserImagePreview(JFileChooser chooser) {
		setPreferredSize(new Dimension(width + 10, height + 10));
		chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
	}

	/** Loads the preview of the newly selected file on a separate thread. */
	public void propertyChange(PropertyChangeEvent e) {
		final File f = (File) e.getNewValue();
		// file records the latest selection, so a load that finishes late for an earlier file
		// cannot replace the current preview. The old image is cleared at once.
		file = f;
		image = null;
		repaint();
		if (f == null || f.isDirectory())
			return;
		new Thread("file preview") {
			public void run() {
				final BufferedImage bi = ImageUtilities.getPreviewImage(f);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Runs on the event thread. Only the load for the file still selected is
						// shown; a result that arrives after a newer selection is dropped.
						if (file == f) {
							image = bi;
							repaint();
						}
					}
				});
			}
		}.start();
	}

	/** Draws the preview scaled down to fit the box, centred. */
	protected void paintComponent(Graphics g) {
		if (image == null)
			return;
		// The scale is capped at 1, so small images are never enlarged. A 300x600 image gives s =
		// min(1, 0.5, 0.25) = 0.25 and is drawn at 75x150.
		double s = Math.min(1, Math.min((double) width / image.getWidth(), (double) height / image.getHeight()));
		int w = (int) (image.getWidth() * s), h = (int) (image.getHeight() * s);
		g.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
	}
}
