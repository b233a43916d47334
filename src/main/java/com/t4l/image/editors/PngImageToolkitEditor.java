package com.t4l.image.editors;

import com.t4l.image.ImageToolkit;
import com.t4l.prefs.PreferenceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/** PNG in the Export dialog, its default format: a transparent background or not (pref pngimagetoolkit.transparency). */
public class PngImageToolkitEditor extends AbstractToolkitEditor {
	static final String KEY = "pngimagetoolkit.transparency";
	/**
	 * Static, so it is shared by every PNG editor and by BatikPngImageToolkitEditor.
	 */
	static boolean transparencyOption = true;
	final JCheckBox box = new JCheckBox("Transparent background");

	public PngImageToolkitEditor(ImageToolkit toolkit) {
		super(toolkit, "PNG");
		panel = new JPanel();
		panel.add(box);
		box.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PreferenceManager.roaming.setBoolean(KEY, box.isSelected());
				fireSettingsChanged();
			}
		});
		// Runs after the listener is added; setSelected fires no action event, so loading does not
		// write the preference back.
		updatePanel();
	}

	/** Offers the transparency choice or not; without it PNGs are written opaque. */
	public static void setTransparencyOption(boolean b) {
		transparencyOption = b;
		// Clears the stored choice too, so PNGs are not written transparent while the box is
		// hidden.
		if (!b) PreferenceManager.roaming.setBoolean(KEY, false);
	}

	public void updatePanel() {
		// Defaults to true when the preference was never written.
		box.setSelected(PreferenceManager.roaming.getBoolean(KEY, true));
		box.setVisible(transparencyOption);
	}

	public boolean preferredEncoder() {
		return true;
	}
}
