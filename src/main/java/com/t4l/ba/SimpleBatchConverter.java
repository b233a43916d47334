/*
 * A dialog that converts the readable pictures of one folder into a chosen image format, writing
 * the results to a second folder on a background thread. The folder fields and format start from
 * values saved in roaming preferences, which are stored again each time a run starts. The convert
 * button starts a worker thread held in the volatile field and, while one runs, acts as Stop by
 * clearing that field; the worker checks the field before each picture. The worker hands progress
 * and its final report to the event thread through invokeLater.
 */
package com.t4l.ba;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * A dialog that converts every picture in a folder to one image format, saving the results in
 * another folder. Existing files are never overwritten: a clash gets a number, "name 2.png".
 */
public class SimpleBatchConverter extends JDialog implements ActionListener
{
	static Strings strings = new Strings("com.t4l.ba.resources.messages");
	/**
	 * Both folder fields start from the last saved folders, or empty on first use.
	 */
	JTextField source = new JTextField(PreferenceManager.roaming.getString("batchconverter.source", ""), 24);
	JTextField dest = new JTextField(PreferenceManager.roaming.getString("batchconverter.destination", ""), 24);
	JButton chooseSource = new JButton(strings.get("Choose"));
	JButton chooseDest = new JButton(strings.get("Choose"));
	/**
	 * Lists only the formats ImageUtilities reports as writeable; the saved format, default "PNG",
	 * is selected below.
	 */
	JComboBox format = new JComboBox(ImageUtilities.getWriteableFileTypes());
	JProgressBar progress = new JProgressBar();
	JLabel status = new JLabel(" ");
	JButton convert = new JButton(strings.get("Convert"));
	JButton close = new JButton(strings.get("Close"));
	/** The running conversion, or null. */
	volatile Thread thread;

	/** Creates the converter dialog and shows it. */
	public static JDialog makeDialog(Frame owner, String title, String welcomeText) {
		SimpleBatchConverter d = new SimpleBatchConverter(owner, title, welcomeText);
		d.setVisible(true);
		return d;
	}

	SimpleBatchConverter(Frame owner, String title, String welcomeText) {
		super(owner, title, false);
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		JTextArea welcome = new JTextArea(welcomeText, 0, 30);
		welcome.setEditable(false);
		welcome.setOpaque(false);
		welcome.setLineWrap(true);
		welcome.setWrapStyleWord(true);
		p.add(welcome, c);
		format.setSelectedItem(PreferenceManager.roaming.getString("batchconverter.format", "PNG"));
		// Each row is a label key, its control and an optional Choose button; the format row has
		// no button, so nothing fills its third cell.
		Object[][] rows = { { "SourceLabel", source, chooseSource }, { "FormatLabel", format, null },
			{ "DestinationLabel", dest, chooseDest } };
		for (int i = 0; i < rows.length; i++) {
			c.gridy = i + 1;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			p.add(new JLabel(strings.get((String) rows[i][0])), c);
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			p.add((java.awt.Component) rows[i][1], c);
			if (rows[i][2] != null)
				p.add((JButton) rows[i][2], c);
		}
		c.gridy = 4;
		c.gridwidth = 3;
		p.add(progress, c);
		c.gridy = 5;
		p.add(status, c);
		JPanel buttons = new JPanel();
		buttons.add(close);
		buttons.add(convert);
		c.gridy = 6;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		p.add(buttons, c);
		getContentPane().add(p);
		chooseSource.addActionListener(this);
		chooseDest.addActionListener(this);
		convert.addActionListener(this);
		close.addActionListener(this);
		// Enter in the dialog presses convert, which also acts as Stop during a run.
		getRootPane().setDefaultButton(convert);
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == close) {
			setVisible(false);
		} else if (src == chooseSource || src == chooseDest) {
			JTextField field = src == chooseSource ? source : dest;
			File f = MiscIO.openFolderDialog(null, (Frame) getOwner(), strings.get(src == chooseSource ? "ChooseSource" : "ChooseDestination"));
			if (f != null)
				field.setText(f.getAbsolutePath());
		} else if (src == convert) {
			if (thread != null) {
				// pressed as "Stop": the loop ends after the current picture
				thread = null;
				convert.setText(strings.get("Convert"));
				return;
			}
			final File in = new File(source.getText().trim());
			final File out = new File(dest.getText().trim());
			final String type = (String) format.getSelectedItem();
			// The check comes before the preferences are saved, so a folder that does not exist is
			// never remembered.
			if (type == null || !in.isDirectory() || !out.isDirectory()) {
				MessageDialog.showErrorDialog((Frame) getOwner(), strings.get("NoFolder"));
				return;
			}
			PreferenceManager.roaming.setString("batchconverter.source", in.getAbsolutePath());
			PreferenceManager.roaming.setString("batchconverter.destination", out.getAbsolutePath());
			PreferenceManager.roaming.setString("batchconverter.format", type);
			convert.setText(strings.get("Stop"));
			// The thread passes itself in, so the loop can tell when Stop or a newer run has
			// replaced it.
			thread = new Thread("Batch Converter") {
				public void run() {
					convertFolder(this, in, out, type);
				}
			};
			thread.start();
		}
	}

	/** Converts the readable pictures of folder in, until done or thread t is no longer the current one. */
	void convertFolder(final Thread t, File in, File out, String type) {
		FilenameFilter filter = ImageUtilities.getFilenameFilter();
		File[] files = in.listFiles();
		final StringBuffer report = new StringBuffer();
		int total = 0, done = 0;
		String suffix = type.toLowerCase();
		// The field is read again before each picture; when listFiles returns null the report
		// reads 0 done of 0.
		for (int i = 0; files != null && i < files.length && thread == t; i++) {
			File f = files[i];
			if (f.isDirectory() || f.isHidden() || !filter.accept(in, f.getName()))
				continue;
			total++;
			// The bar counts every folder entry, skipped ones too, so it may move unevenly.
			update(i, files.length, strings.get("Progress", f.getName()));
			String error;
			try {
				BufferedImage bi = ImageUtilities.createBufferedImage(f);
				if (bi == null)
					throw new RuntimeException(ImageUtilities.strings.get("ImageUtilities.UnsupportedFileError", f.getName()));
				String name = f.getName();
				int dot = name.lastIndexOf('.');
				if (dot > 0)
					name = name.substring(0, dot);
				// The extension is the lower-cased format name, e.g. "photo.jpg" as PNG gives
				// "photo.png", then "photo 2.png", "photo 3.png" while those exist; a name whose
				// only dot is its first character, such as ".x", keeps the whole name.
				File target = new File(out, name + "." + suffix);
				for (int k = 2; target.exists(); k++)
					target = new File(out, name + " " + k + "." + suffix);
				// A null result counts as success below; any other value is the failure text for
				// the report.
				error = ImageUtilities.writeImage(bi, target, type, "");
				bi.flush();
			}
			catch (Throwable e) {
				// Catching Throwable keeps one bad picture, even one too large for memory, from
				// ending the whole run.
				error = e.getMessage();
			}
			if (error == null)
				done++;
			else
				report.append('\n').append(strings.get("Failed", f.getName(), error));
		}
		// The summary goes first, with each failure on its own line after it.
		report.insert(0, strings.get("Done", String.valueOf(done), String.valueOf(total)));
		update(0, 1, " ");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The button is reset only if no newer run has started since; after a Stop the
				// report still appears, with the counts reached so far.
				if (thread == t) {
					thread = null;
					convert.setText(strings.get("Convert"));
				}
				MessageDialog.showDialog((Frame) getOwner(), getTitle(), MessageDialog.INFORMATION_ICON, null,
					report.toString(), new String[] { strings.get("Close") }, null, null, null, true);
			}
		});
	}
	/**
	 * Progress and status are Swing components, so the worker changes them only through the event
	 * thread.
	 */
	void update(final int value, final int max, final String note) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				progress.setMaximum(max);
				progress.setValue(value);
				status.setText(note);
			}
		});
	}
}
