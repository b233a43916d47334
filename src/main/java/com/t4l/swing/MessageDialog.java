package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.resources.Messages;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal message boxes: errors, warnings, questions. They may be called from any thread, and the
 * owner may be null.
 */
public class MessageDialog {
	/** The icon type of an information message, for showDialog. */
	public static final int INFORMATION_ICON = JOptionPane.INFORMATION_MESSAGE;

	/**
	 * Static methods only; there are no instances.
	 */
	private MessageDialog() {
	}

	public static void showErrorDialog(Frame owner, String message) {
		showDialog(owner, Messages.getString("MessageDialog.Error"), JOptionPane.ERROR_MESSAGE, null, message,
				new String[] { Messages.getString("OK") }, null, null, null, false);
	}

	/** A warning with a "do not show this again" box, remembered in the preferences under key. */
	public static void showWarningDialog(Frame owner, String message, String key) {
		showDialog(owner, Messages.getString("MessageDialog.Warning"), JOptionPane.WARNING_MESSAGE, null, message,
				new String[] { Messages.getString("OK") }, null, null, key, false);
	}

	public static int showQuestionDialog(Frame owner, String message, int type) {
		return showQuestionDialog(owner, message, type, Messages.getString("MessageDialog.Question"));
	}

	/**
	 * Asks a question and returns the index of the answer. Type 0: Yes (0) or No (1); type 1:
	 * Cancel (0, also when the box is closed), No (1) or Yes (2); type 2: No (0) or Yes (1).
	 */
	public static int showQuestionDialog(Frame owner, String message, int type, String title) {
		String yes = Messages.getString("Yes"), no = Messages.getString("No");
		String[] b = type == 0 ? new String[] { yes, no }
				: type == 1 ? new String[] { Messages.getString("Cancel"), no, yes } : new String[] { no, yes };
		int r = showDialog(owner, title, JOptionPane.QUESTION_MESSAGE, null, message, b, null, yes, null, false);
		// For type 1 a closed box (-1) counts as Cancel (0). Other types return -1 when closed.
		return type == 1 && r < 0 ? 0 : r;
	}

	/**
	 * Shows a modal box and returns the index of the button chosen, or -1 when it is closed or
	 * skipped. header is a bold line above the text; customIcon replaces the icon of type icon;
	 * defaultButton is the button Return presses. With a key, a "do not show this again" box is
	 * added and a box the user has turned off is skipped. scroll puts the text in a scrolling area.
	 */
	public static int showDialog(final Frame owner, final String title, final int icon, final String header,
			final String text, final String[] buttons, final Icon customIcon, final String defaultButton,
			final String key, final boolean scroll) {
		final String pref = key == null ? null : "MessageDialog.hide." + key;
		// A box the user turned off returns -1 without showing. With no roaming preferences the
		// box always shows and the choice is not saved.
		if (pref != null && PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean(pref, false))
			return -1;
		// Off the event thread, the same call is re-run on it and this thread waits. The
		// one-element array carries the answer out of the Runnable.
		if (!EventQueue.isDispatchThread()) {
			final int[] r = { -1 };
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						r[0] = showDialog(owner, title, icon, header, text, buttons, customIcon, defaultButton, key, scroll);
					}
				});
			} catch (Exception e) {
				// Interruption or an exception inside the dialog reaches the caller unchecked.
				throw new RuntimeException(e);
			}
			return r[0];
		}
		Vector parts = new Vector();
		if (header != null) {
			JLabel h = new JLabel(header);
			h.setFont(h.getFont().deriveFont(Font.BOLD));
			parts.add(h);
		}
		if (scroll) {
			JTextArea area = new JTextArea(text, 15, 50);
			area.setEditable(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			parts.add(new JScrollPane(area));
		} else {
			// A plain string is laid out by JOptionPane and wrapped at the width set below.
			parts.add(text);
		}
		JCheckBox box = pref == null ? null : new JCheckBox(Messages.getString("MessageDialog.DontShowAgain"));
		if (box != null)
			parts.add(box);
		JOptionPane pane = new JOptionPane(parts.toArray(), icon, JOptionPane.DEFAULT_OPTION, customIcon, buttons,
				defaultButton) {
			// JOptionPane breaks long message strings into lines of at most this many characters.
			public int getMaxCharactersPerLineCount() {
				return 70;
			}
		};
		JDialog d = pane.createDialog(owner, title);
		// Modal: this blocks until the box is closed.
		d.setVisible(true);
		d.dispose();
		// The "do not show again" choice is saved whichever button closed the box.
		if (box != null && box.isSelected() && PreferenceManager.roaming != null)
			PreferenceManager.roaming.setBoolean(pref, true);
		Object v = pane.getValue();
		// A closed box leaves a value that matches no button, giving -1. Texts are compared with
		// equals, so a duplicate button text maps to its first index.
		for (int i = 0; i < buttons.length; i++)
			if (buttons[i].equals(v))
				return i;
		return -1;
	}
}
