package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.image.ImageToolkit;

import java.beans.PropertyChangeListener;

/** The export options of one ImageToolkit, as the Export dialog shows them. */
public interface ImageToolkitEditor {
	/** True while the dialog writes previews, false for the real export. */
	public void setPreviewMode(boolean preview);

	/** The picture being exported. */
	public void setPaintable(Paintable p);

	/** The settings handed to ImageToolkit.writeImage. */
	public Object getSettings();

	/** The colors of the picture being exported. */
	public void setColorTree(ColorTree tree);

	/** Whether the preview may show the source instead of the written image. */
	public boolean previewSameAsSource();

	/** An estimate of the written size in bytes. */
	public int calculateFileSize();

	/**
	 * Whether the format can be written at this level; AbstractToolkitEditor accepts every level.
	 */
	public boolean supportsLevel(int level);

	/**
	 * AbstractToolkitEditor only stores the value.
	 */
	public void setLevel(int level);

	/** The unique name of the format in the dialog. */
	public String getTitle();

	/** Told of every change of the settings. */
	public void addPropertyChangeListener(PropertyChangeListener l);

	/** Whether this format is the dialog's default choice. */
	public boolean preferredEncoder();

	/**
	 * The toolkit that writes the files this editor sets up.
	 */
	public ImageToolkit getToolkit();
}
