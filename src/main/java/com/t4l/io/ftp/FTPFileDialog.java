/*
 * Shows a modal form whose Connect button logs in to an FTP server, enters the chosen folder,
 * remembers the entries and closes. Cancel or the window's close button only disposes the dialog,
 * which leaves the result null. Because the dialog is modal, a caller's setVisible returns only
 * after disposal, and getResult then holds the outcome.
 */
package com.t4l.io.ftp;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A modal dialog asking for an FTP server ("host" or "host:port"), user, password and remote
 * folder. Connect logs in and enters the folder; getResult then returns the connection.
 * All but the password are remembered in the roaming preferences.
 */
public class FTPFileDialog extends JDialog
{
	static Strings strings = new Strings("com.t4l.io.ftp.resources.messages");
	JTextField host = new JTextField(PreferenceManager.roaming.getString("ftp.host", ""), 24);
	JTextField user = new JTextField(PreferenceManager.roaming.getString("ftp.user", ""), 24);
	JPasswordField password = new JPasswordField(24);
	JTextField folder = new JTextField(PreferenceManager.roaming.getString("ftp.folder", ""), 24);
	JButton connect = new JButton(strings.get("FTPFileDialog.Connect"));
	JButton cancel = new JButton(strings.get("FTPFileDialog.Cancel"));
	/**
	 * Set only when both the login and the folder change succeed; stays null after Cancel or
	 * closing.
	 */
	FTP result;

	public FTPFileDialog(final JFrame frame) {
		super(frame, strings.get("FTPFileDialog.Title"), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.EAST;
		String[] labels = { "Host", "User", "Password", "Folder" };
		// Paired with labels by index; the password field fits in this array because
		// JPasswordField extends JTextField.
		JTextField[] fields = { host, user, password, folder };
		for (int i = 0; i < 4; i++) {
			c.gridy = i;
			c.gridx = 0;
			c.gridwidth = 1;
			p.add(new JLabel(strings.get("FTPFileDialog." + labels[i])), c);
			c.gridx = 1;
			c.gridwidth = 2;
			p.add(fields[i], c);
		}
		c.gridy = 4;
		c.gridwidth = 1;
		c.gridx = 1;
		p.add(cancel, c);
		c.gridx = 2;
		p.add(connect, c);
		getContentPane().add(p);
		getRootPane().setDefaultButton(connect);
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A failed connect returns early so the dialog stays open for corrections; Cancel
				// always disposes.
				if (e.getSource() == connect && !connect(frame))
					return;
				dispose();
			}
		};
		connect.addActionListener(l);
		cancel.addActionListener(l);
		pack();
		setLocationRelativeTo(frame);
	}
	/** Logs in; on failure tells the user and returns false. */
	boolean connect(JFrame frame) {
		String h = host.getText().trim();
		int port = 21;
		// The last colon splits off a port, so 'srv:2121' gives port 2121; with no colon, or one
		// at index 0, port 21 is kept. A non-numeric port throws and is reported below.
		int i = h.lastIndexOf(':');
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			if (i > 0) {
				port = Integer.parseInt(h.substring(i + 1).trim());
				h = h.substring(0, i);
			}
			FTP ftp = new FTP(h, port, user.getText(), new String(password.getPassword()));
			String f = folder.getText().trim();
			try {
				if (f.length() > 0)
					ftp.chdir(f);
			}
			catch (Exception e) {
				// The login has already succeeded, so its socket is closed before the error goes
				// on to the report below.
				ftp.close();
				throw e;
			}
			// Saved only on success; the host text is stored as typed, with any port.
			PreferenceManager.roaming.setString("ftp.host", host.getText().trim());
			PreferenceManager.roaming.setString("ftp.user", user.getText());
			PreferenceManager.roaming.setString("ftp.folder", f);
			result = ftp;
			return true;
		}
		catch (Exception e) {
			MessageDialog.showErrorDialog(frame, strings.get("FTPFileDialog.ConnectError", e.getMessage()));
			return false;
		}
		finally {
			// Runs on success and failure alike, restoring the inherited cursor.
			setCursor(null);
		}
	}
	/** The logged-in connection, or null if the user cancelled. */
	public FTP getResult() {
		return result;
	}
}
