package com.t4l.image.editors;

import com.t4l.awt.ColorTree;
import com.t4l.awt.Paintable;
import com.t4l.editor.Editor;
import com.t4l.image.ImageToolkit;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JPanel;

/**
 * The base of the toolkit editors. It is shown while its title is the file type chosen in the
 * Export dialog. Subclasses put their controls in panel (null: no options), keep the options in
 * the preferences the toolkit reads, and call fireSettingsChanged after each change.
 */
public abstract class AbstractToolkitEditor extends Editor implements ImageToolkitEditor {
	protected final ImageToolkit toolkit;
	protected final String title;
	protected JPanel panel;
	protected Paintable paintable;
	protected ColorTree colorTree;
	protected boolean previewMode;
	protected int level;
	String fileType;
	final PropertyChangeSupport support = new PropertyChangeSupport(this);

	protected AbstractToolkitEditor(ImageToolkit toolkit, String title) {
		super(null);
		this.toolkit = toolkit;
		this.title = title;
	}

	/** The title chosen in the Export dialog. */
	public void setFileType(String title) {
		fileType = title;
	}

	public boolean shouldShow() {
		// fileType stays null until setFileType is called, so equals returns false and the editor
		// stays hidden.
		return title.equals(fileType);
	}

	public JPanel getPanel() {
		return panel;
	}

	public String getTitle() {
		return title;
	}

	public ImageToolkit getToolkit() {
		return toolkit;
	}

	public void setPreviewMode(boolean preview) {
		previewMode = preview;
	}

	public void setPaintable(Paintable p) {
		paintable = p;
	}

	public void setColorTree(ColorTree tree) {
		colorTree = tree;
	}

	/** The toolkits read their options from the preferences, so there are no settings to pass. */
	public Object getSettings() {
		return "";
	}

	public boolean previewSameAsSource() {
		// Never true here, so the preview always shows the written image rather than the source.
		return false;
	}

	/** Three bytes a pixel. */
	public int calculateFileSize() {
		// Example: 100 x 50 pixels gives 15000. With no paintable the estimate is 0. The int
		// product overflows past about 715 million pixels.
		return paintable == null ? 0 : paintable.getWidth() * paintable.getHeight() * 3;
	}

	/**
	 * Every level is accepted here.
	 */
	public boolean supportsLevel(int level) {
		return true;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean preferredEncoder() {
		return false;
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		support.addPropertyChangeListener(l);
	}

	/** Tells the listeners that the settings changed, so the preview is written again. */
	protected void fireSettingsChanged() {
		// The old value is null, so PropertyChangeSupport never drops the event as unchanged, even
		// when the new settings equal the last ones.
		support.firePropertyChange("settings", null, getSettings());
	}
}
