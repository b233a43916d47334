package com.t4l.swing;

import com.t4l.swing.resources.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A panel of settings that is shown in a modal dialog with OK and Cancel. The owner calls load()
 * first; OK calls save(), and a false result keeps the dialog open.
 */
public abstract class SaveablePanel extends JPanel {
	/** The text of a button that reloads the panel, or null for none. */
	protected String getRevertText() {
		return null;
	}

	/** Fills the panel from the model. */
	public abstract void load();

	public abstract boolean isDirty();

	/** Writes the panel to the model; false if the values cannot be saved yet. */
	public abstract boolean save();

	/** Shows this panel in a modal dialog; returns 1 after a save, 0 when cancelled. */
	public int showDialog(Frame owner, String title) {
		final JDialog d = new JDialog(owner, title, true);
		// An array so the listener can set it. It stays 0 for Cancel and for closing the window.
		final int[] result = { 0 };
		final JButton ok = new JButton(Messages.getString("OK"));
		JButton cancel = new JButton(Messages.getString("Cancel"));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		String revertText = getRevertText();
		if (revertText != null) {
			JButton revert = new JButton(revertText);
			revert.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Revert reloads from the model, discarding edits; the dialog stays open.
					load();
				}
			});
			buttons.add(revert);
		}
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One listener serves both buttons; only OK saves. When save() returns false, the
				// dialog stays open and the result stays 0.
				if (e.getSource() == ok) {
					if (!save())
						return;
					result[0] = 1;
				}
				d.setVisible(false);
			}
		};
		ok.addActionListener(l);
		cancel.addActionListener(l);
		buttons.add(cancel);
		buttons.add(ok);
		JPanel content = new JPanel(new BorderLayout(0, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Adding this panel here removes it from any earlier parent.
		content.add(this, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		d.setContentPane(content);
		// Return presses OK.
		d.getRootPane().setDefaultButton(ok);
		d.pack();
		d.setLocationRelativeTo(owner);
		// Modal: this blocks until a button hides the dialog.
		d.setVisible(true);
		d.dispose();
		return result[0];
	}
}
