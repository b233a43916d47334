package com.t4l.image;

import com.t4l.prefs.PreferenceManager;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The GIF export options: palette (adaptive, grays or web safe), number of colors, diffusion and a
 * transparent background. Every change is stored at once in the roaming preferences
 * gifimagetoolkit.gifFrameExport.* and announced as property "settings".
 */
public class GifFramePanel extends JPanel {
	/**
	 * SuperGifImageToolkit reads the same preferences under this prefix.
	 */
	static final String KEY = "gifimagetoolkit.gifFrameExport.";
	/** Whether the transparency choice is shown (see GifImageToolkitEditor.setTransparencyOption). */
	public static boolean transparencyOption = true;

	final JComboBox palette = new JComboBox(new String[] {"Adaptive", "Grayscale", "Web safe"});
	final JComboBox colors = new JComboBox(new String[] {"2", "4", "8", "16", "32", "64", "128", "256"});
	final JCheckBox diffusion = new JCheckBox("Diffusion dither"), transparency = new JCheckBox("Transparent");
	boolean loading;

	public GifFramePanel() {
		super(new GridLayout(0, 2, 6, 6));
		add(new JLabel("Palette:"));
		add(palette);
		add(new JLabel("Colors:"));
		add(colors);
		add(diffusion);
		add(transparency);
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// load() sets the controls, and that fires actions; without this flag, half-loaded
				// values would be stored.
				if (loading) return;
				int i = palette.getSelectedIndex();
				// Palette index 1 is grays and 2 is web safe, in the order of getSettings.
				setSettings(colors.getSelectedItem() + "," + (i == 1) + "," + (i == 2) + "," + diffusion.isSelected() + "," + transparency.isSelected());
				// The old value is null, so the event fires on every change.
				firePropertyChange("settings", null, getSettings());
			}
		};
		palette.addActionListener(l);
		colors.addActionListener(l);
		diffusion.addActionListener(l);
		transparency.addActionListener(l);
		load();
	}

	/** Shows the preferences in the controls. */
	public void load() {
		PreferenceManager p = PreferenceManager.roaming;
		loading = true;
		palette.setSelectedIndex(p.getBoolean(KEY + "grays", false) ? 1 : p.getBoolean(KEY + "basic", false) ? 2 : 0);
		// A stored count that is not in the list leaves the current choice, because the combo box
		// is not editable.
		colors.setSelectedItem(String.valueOf(p.getInt(KEY + "colors", 256)));
		// The web safe palette always has 216 colors, so the count cannot be chosen for it.
		colors.setEnabled(palette.getSelectedIndex() != 2);
		diffusion.setSelected(p.getBoolean(KEY + "diffusion", false));
		transparency.setSelected(p.getBoolean(KEY + "transparency", true));
		transparency.setVisible(transparencyOption);
		loading = false;
	}

	/** The settings as "colors,grays,basic,diffusion,transparency". */
	public String getSettings() {
		PreferenceManager p = PreferenceManager.roaming;
		return p.getInt(KEY + "colors", 256) + "," + p.getBoolean(KEY + "grays", false) + "," + p.getBoolean(KEY + "basic", false) + ","
			+ p.getBoolean(KEY + "diffusion", false) + "," + p.getBoolean(KEY + "transparency", true);
	}

	/** Stores settings given in the form of getSettings; null or "" keeps the stored ones. */
	public void setSettings(String s) {
		if (s != null && s.length() > 0) {
			PreferenceManager p = PreferenceManager.roaming;
			StringTokenizer t = new StringTokenizer(s, ",");
			// Tokens must come in getSettings order. Fewer than five throws NoSuchElementException
			// and a bad count throws NumberFormatException; the values before the failure stay
			// stored.
			p.setInt(KEY + "colors", Integer.parseInt(t.nextToken().trim()));
			p.setBoolean(KEY + "grays", Boolean.valueOf(t.nextToken().trim()).booleanValue());
			p.setBoolean(KEY + "basic", Boolean.valueOf(t.nextToken().trim()).booleanValue());
			p.setBoolean(KEY + "diffusion", Boolean.valueOf(t.nextToken().trim()).booleanValue());
			p.setBoolean(KEY + "transparency", Boolean.valueOf(t.nextToken().trim()).booleanValue());
		}
		// Runs even for null or "", so the controls always show the stored values.
		load();
	}

	/**
	 * Shows the panel in a dialog, changes taking effect as they are made. When modal, Cancel
	 * restores the earlier settings; returns 1 if the settings changed, else 0.
	 */
	public int showDialog(JFrame host, String title, boolean modal, boolean cancellable) {
		load();
		String old = getSettings();
		JOptionPane pane = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE, cancellable ? JOptionPane.OK_CANCEL_OPTION : JOptionPane.DEFAULT_OPTION);
		JDialog d = pane.createDialog(host, title);
		d.setModal(modal);
		d.setVisible(true);
		// A non-modal dialog returns at once, so there is no choice to act on.
		if (!modal) return 0;
		d.dispose();
		// Only OK keeps the changes. Cancel or closing the window restores the earlier settings.
		if (cancellable && !Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) setSettings(old);
		return old.equals(getSettings()) ? 0 : 1;
	}
}
