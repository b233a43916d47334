package com.t4l.io.export;

import com.t4l.io.export.resources.Messages;
import com.t4l.swing.JIdler;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows a label, a file size and optionally the time to download that many bytes, with a busy
 * indicator. Its methods may be called from any thread.
 */
class FileInformationPanel extends JPanel
{
	JLabel size = new JLabel(" ");
	JLabel download = new JLabel(" ");
	JIdler idler = new JIdler();

	/**
	 * @param icon shown beside the label; may be null.
	 */
	public FileInformationPanel(String label, Icon icon) {
		super(new GridBagLayout());
		JLabel title = new JLabel(label, icon, JLabel.LEFT);
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		// gridx stays 0 and gridy is RELATIVE, so the title and both labels stack in one column.
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		add(title, c);
		add(size, c);
		add(download, c);
		// gridy 0 puts the idler beside the title, at the top right.
		c.gridx = 1;
		c.gridy = 0;
		c.weightx = 0;
		c.anchor = GridBagConstraints.NORTHEAST;
		add(idler, c);
		// Hidden until showDownloadInfo(true).
		download.setVisible(false);
	}
	/** Shows bytes as the file size (and its download time at 56 kbps). */
	public void updateFileBytes(final int bytes) {
		final String s;
		// Rounds to one decimal: 1536 bytes gives 1.5 KB, as 102.4 is 1024 / 10.
		if (bytes < 1024)
			s = bytes + " B";
		else if (bytes < 1024 * 1024)
			s = (Math.round(bytes / 102.4) / 10.0) + " KB";
		else
			s = (Math.round(bytes / 104857.6) / 10.0) + " MB";
		// Bits at 56,000 bits a second, to one decimal: 7000 bytes gives 1.0. bytes * 8 is an int
		// and overflows past 256 MB.
		final String t = String.valueOf(Math.round(bytes * 8 / 5600.0) / 10.0);
		// The texts are worked out on the calling thread; the labels are changed only on the event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				size.setText(MessageFormat.format(Messages.getString("ExportDialog.FileSize"), new Object[] { s }));
				download.setText(MessageFormat.format(Messages.getString("ExportDialog.DownloadTime"), new Object[] { t }));
			}
		});
	}
	/** Shows or hides the download time. */
	public void showDownloadInfo(final boolean b) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				download.setVisible(b);
			}
		});
	}
	public void startIdler() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				idler.start();
			}
		});
	}
	public void stopIdler() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				idler.stop();
			}
		});
	}
}
