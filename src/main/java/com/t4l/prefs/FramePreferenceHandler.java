/*
 * Builds a modal dialog from the given Preference objects, grouping their panels into tabs by
 * group name in first-seen order, after attaching the frame to each one and loading it. OK saves
 * the panels in order and then the roaming store, and closes only when every save succeeds; Cancel
 * closes without saving.
 */
package com.t4l.prefs;

import com.t4l.error.ErrorManager;
import com.t4l.window.WindowManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

/**
 * Shows a frame's preference panels in a modal dialog, one tab per group.
 * OK saves every panel and the roaming preferences; Cancel drops the changes.
 */
public class FramePreferenceHandler implements PreferenceHandler {
	protected Frame frame;
	protected Preference[] prefs;

	public FramePreferenceHandler(Frame frame, Preference[] prefs) {
		this.frame = frame;
		this.prefs = prefs;
	}
	/** True when this handler's frame is the foremost window. */
	public boolean isForemost() {
		return WindowManager.getForemost()==frame;
	}
	public void showPreferences() {
		final JDialog dialog = new JDialog(frame, "Preferences", true);
		JTabbedPane tabs = new JTabbedPane();
		Hashtable groups = new Hashtable();
		for (int i=0; i<prefs.length; i++) {
			// Set before load so a preference can reach its host frame through getHost.
			prefs[i].host = frame;
			try {
				prefs[i].load();
			}
			catch (Exception e) {
				// A failed load is logged and the panel is still shown.
				ErrorManager.println(e);
			}
			JPanel tab = (JPanel)groups.get(prefs[i].group);
			if (tab==null) {
				tab = new JPanel();
				tab.setLayout(new BoxLayout(tab, BoxLayout.Y_AXIS));
				groups.put(prefs[i].group, tab);
				tabs.add(prefs[i].group, tab);
			}
			tab.add(prefs[i].getPanel());
		}
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		JButton cancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (int i=0; i<prefs.length; i++) {
					try {
						// A rejected or failing save stops here with the dialog still open, and
						// the roaming store is not written; panels saved before it stay saved.
						if (!prefs[i].save()) return;
					}
					catch (Exception ex) {
						ErrorManager.println(ex);
						return;
					}
				}
				PreferenceManager.roaming.save();
				dialog.dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		dialog.getContentPane().add(tabs, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.getRootPane().setDefaultButton(ok);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		// Blocks until the dialog is disposed, since it is modal.
		dialog.setVisible(true);
	}
}
