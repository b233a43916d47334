/*
 * The JPEG write settings and the Export dialog's quality slider meet only in the roaming
 * preference. The slider writes that preference, and getQuality reads it back for each write and
 * each refresh of the panel.
 */
package com.t4l.image;

import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.prefs.PreferenceManager;

import java.awt.BorderLayout;

import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Reads and writes JPEG (on white) through javax.imageio. The quality, 0 to 100, is the roaming
 * preference jpegimagetoolkit.jpegFrameExport.compression (default 80).
 */
public class JpegImageToolkit extends BasicJavaImageToolkit {
	static final String QUALITY = "jpegimagetoolkit.jpegFrameExport.compression";
	static final String[] TYPES = new String[] {"jpg", "jpeg", "jpe", "jfif"};

	public JpegImageToolkit() {
		super("jpeg", "JPEG", false, TYPES, TYPES);
	}

	static int getQuality() {
		// The stored float is rounded, then clamped to 0..100, so 104.6 becomes 100 and -3 becomes
		// 0.
		return Math.max(0, Math.min(100, Math.round(PreferenceManager.roaming.getFloat(QUALITY, 80f))));
	}

	protected ImageWriteParam getWriteParam(ImageWriter w) {
		ImageWriteParam p = w.getDefaultWriteParam();
		p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// ImageWriteParam takes quality from 0 to 1, so the default 80 becomes 0.8f.
		p.setCompressionQuality(getQuality() / 100f);
		return p;
	}

	/** The editor has a quality slider. */
	public ImageToolkitEditor getEditor() {
		// Built on the first call, then the same editor is returned each time.
		if (editor == null) editor = new AbstractToolkitEditor(this, title) {
			final JSlider slider = new JSlider(0, 100, getQuality());
			{
				panel = new JPanel(new BorderLayout());
				panel.add(new JLabel("Quality"), BorderLayout.NORTH);
				panel.add(slider, BorderLayout.CENTER);
				slider.setMajorTickSpacing(25);
				slider.setPaintLabels(true);
				slider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						// updatePanel's setValue also fires this listener; the equality check
						// stops it from storing the same value and firing a needless settings
						// change.
						if (slider.getValueIsAdjusting() || slider.getValue() == getQuality()) return;
						PreferenceManager.roaming.setFloat(QUALITY, slider.getValue());
						fireSettingsChanged();
					}
				});
			}

			public void updatePanel() {
				slider.setValue(getQuality());
			}

			public Object getSettings() {
				return String.valueOf(getQuality());
			}
		};
		return editor;
	}
}
