package com.t4l.image.editors;

import com.t4l.image.GifFramePanel;
import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** GIF in the Export dialog, with the options of GifFramePanel. */
public class GifImageToolkitEditor extends AbstractToolkitEditor {
	final GifFramePanel gifPanel = new GifFramePanel();

	public GifImageToolkitEditor(ImageToolkit toolkit) {
		super(toolkit, "GIF");
		panel = gifPanel;
		// Passes the panel's changes on, so listeners on this editor hear of them and the preview
		// is written again.
		gifPanel.addPropertyChangeListener("settings", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				fireSettingsChanged();
			}
		});
	}

	/** Offers the transparency choice or not; without it GIFs are written opaque. */
	public static void setTransparencyOption(boolean b) {
		GifFramePanel.transparencyOption = b;
		// Turning the option off also clears the stored choice, so a transparency chosen earlier
		// is not kept while the control is withheld.
		if (!b) PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency", false);
	}

	public void updatePanel() {
		gifPanel.load();
	}

	public Object getSettings() {
		return gifPanel.getSettings();
	}
}
