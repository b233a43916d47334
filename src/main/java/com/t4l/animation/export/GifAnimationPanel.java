/*
 * Shows the animated GIF export settings in a dialog and stores them in the preferences. load()
 * turns the stored values into combo indexes, state() takes a snapshot of the choices so
 * showDialog can tell whether anything changed, and save() turns the indexes back into values. The
 * palette combo holds the COUNTS sizes as colours, then the same sizes as grays, then one basic
 * entry, so a single index gives both the kind and the size.
 */
package com.t4l.animation.export;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The animated GIF settings read by GifAnimationExporter, kept under "default.gifAnimationExport.":
 * the palette (colours taken from the frames, grays, or the basic palette) and its size, how many
 * frames to skip when collecting colours, diffusion and the loop count (65535 = forever).
 */
public class GifAnimationPanel extends JPanel {
	static final String KEY = "default.gifAnimationExport.";
	/**
	 * The palette and sample indexes are mapped through these arrays by position, so reordering
	 * them changes what the stored values mean.
	 */
	static final int[] COUNTS = { 256, 128, 64, 32, 16, 8, 4, 2 }, STEPS = { 1, 2, 3, 5, 10 };

	PreferenceManager prefs;
	JComboBox palette = new JComboBox(), sample = new JComboBox(), loop = new JComboBox();
	JCheckBox diffusion;

	public GifAnimationPanel(PreferenceManager prefs) {
		super(new GridLayout(0, 1, 6, 6));
		this.prefs = prefs;
		Strings s = GifAnimationExporter.strings;
		for (int i = 0; i < COUNTS.length; i++)
			palette.addItem(s.get("Colors", String.valueOf(COUNTS[i])));
		for (int i = 0; i < COUNTS.length; i++)
			palette.addItem(s.get("Grays", String.valueOf(COUNTS[i])));
		palette.addItem(s.get("BasicPalete"));
		for (int i = 0; i < STEPS.length; i++)
			sample.addItem(s.get("ColorFromFrames", String.valueOf(STEPS[i])));
		loop.addItem(s.get("LoopForever"));
		loop.addItem(s.get("LoopOnce"));
		for (int i = 2; i <= 10; i++)
			loop.addItem(s.get("LoopXTimes", String.valueOf(i)));
		diffusion = new JCheckBox(s.get("Diffusion"));
		palette.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only the first group, colours taken from the frames, samples frames, so the step
				// choice is disabled for grays and for the basic palette.
				sample.setEnabled(palette.getSelectedIndex() < COUNTS.length);
			}
		});
		add(palette);
		add(sample);
		add(diffusion);
		add(loop);
	}

	/**
	 * Values not in the array give 0, so an unknown stored count or step falls back to the first
	 * entry (256 colours, or every frame).
	 */
	static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v)
				return i;
		}
		return 0;
	}

	/** Shows the stored settings. */
	void load() {
		int n = indexOf(COUNTS, prefs.getInt(KEY + "colors", 256));
		// "optimized" is checked before "grays"; for example colors 64 gives n=2, which selects
		// index 2, or 8+2=10 for grays, or 16 for the basic palette.
		if (prefs.getBoolean(KEY + "optimized", true))
			palette.setSelectedIndex(n);
		else if (prefs.getBoolean(KEY + "grays", false))
			palette.setSelectedIndex(COUNTS.length + n);
		else
			palette.setSelectedIndex(2 * COUNTS.length);
		sample.setSelectedIndex(indexOf(STEPS, prefs.getInt(KEY + "colorFromFrames", 1)));
		diffusion.setSelected(prefs.getBoolean(KEY + "diffusion", false));
		int l = prefs.getInt(KEY + "loop", 65535);
		// Index l means l loops for 1 to 10. Any other stored value, including 65535, selects
		// index 0, which is forever.
		loop.setSelectedIndex(l >= 1 && l <= 10 ? l : 0);
	}

	String state() {
		// Joining the four indexes lets a plain string comparison detect any change.
		return palette.getSelectedIndex() + "," + sample.getSelectedIndex() + "," + diffusion.isSelected() + "," + loop.getSelectedIndex();
	}

	void save() {
		int p = palette.getSelectedIndex(), l = loop.getSelectedIndex();
		prefs.setBoolean(KEY + "optimized", p < COUNTS.length);
		prefs.setBoolean(KEY + "grays", p >= COUNTS.length && p < 2 * COUNTS.length);
		prefs.setBoolean(KEY + "basic", p == 2 * COUNTS.length);
		// The basic palette leaves "colors" as it was; otherwise p modulo 8 picks the size, so
		// p=10 stores COUNTS[2]=64.
		if (p < 2 * COUNTS.length)
			prefs.setInt(KEY + "colors", COUNTS[p % COUNTS.length]);
		prefs.setInt(KEY + "colorFromFrames", STEPS[sample.getSelectedIndex()]);
		prefs.setBoolean(KEY + "diffusion", diffusion.isSelected());
		// Index 0 (forever) is stored as 65535.
		prefs.setInt(KEY + "loop", l == 0 ? 65535 : l);
	}

	/**
	 * Shows the panel in a dialog; its choices are stored when it closes with OK (or in any way,
	 * when it cannot be cancelled). Returns 1 if a modal dialog changed the settings, else 0.
	 */
	public int showDialog(JFrame parent, String title, boolean modal, final boolean cancellable) {
		load();
		final String before = state();
		final int[] changed = { 0 };
		final JOptionPane pane = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE, cancellable ? JOptionPane.OK_CANCEL_OPTION
				: JOptionPane.DEFAULT_OPTION);
		pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Without a cancel button, any closing of the pane counts as accepting; nothing is
				// saved unless the snapshot differs.
				boolean ok = !cancellable || new Integer(JOptionPane.OK_OPTION).equals(e.getNewValue());
				if (ok && !before.equals(state())) {
					save();
					changed[0] = 1;
				}
			}
		});
		JDialog d = pane.createDialog(parent, title);
		d.setModal(modal);
		d.setVisible(true);
		// Only a modal dialog has finished here; a non-modal one saves later from the listener, so
		// 0 is returned for it.
		if (modal)
			d.dispose();
		return changed[0];
	}
}
