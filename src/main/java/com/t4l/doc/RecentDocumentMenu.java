package com.t4l.doc;

import com.t4l.prefs.PreferenceManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * An "Open Recent" menu. The recently opened documents (newest first) are kept in the roaming
 * preferences, one "time TAB path" line each; every menu is rebuilt when the list changes.
 */
public class RecentDocumentMenu extends JMenu {
	static final String KEY = "RecentDocumentMenu.documents";
	static final int MAX = 10;
	/**
	 * Weak references let the menus of closed windows be collected. Cleared entries are removed on
	 * the next rebuild pass.
	 */
	static final Vector menus = new Vector();
	final DocumentOpener opener;

	/** A menu whose items open their file through opener. */
	public RecentDocumentMenu(String text, DocumentOpener opener) {
		super(text);
		this.opener = opener;
		menus.add(new WeakReference(this));
		rebuild();
	}

	/** Records that file was opened at timeMillis, keeping the newest MAX documents. */
	public static synchronized void documentOpened(File file, long timeMillis) {
		Vector v = read();
		String path = file.getAbsolutePath();
		int index = 0;
		// Earlier entries for the same path (the text after the first tab) are removed, so each
		// path appears once.
		for (int i = v.size() - 1; i >= 0; i--) {
			String line = (String) v.get(i);
			if (line.substring(line.indexOf('\t') + 1).equals(path)) v.remove(i);
		}
		while (index < v.size() && time((String) v.get(index)) > timeMillis) index++;
		// index skips every entry newer than timeMillis, which keeps the list newest first. E.g.
		// with times 300, 200, 100, a new time of 250 goes in at index 1.
		v.insertElementAt(timeMillis + "\t" + path, index);
		StringBuffer sb = new StringBuffer();
		// Only the first MAX lines are stored; older ones are dropped.
		for (int i = 0; i < v.size() && i < MAX; i++) sb.append(v.get(i)).append('\n');
		PreferenceManager.roaming.setString(KEY, sb.toString());
		// documentOpened may run on any thread, so the menus are rebuilt later on the event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (int i = menus.size() - 1; i >= 0; i--) {
					RecentDocumentMenu m = (RecentDocumentMenu) ((WeakReference) menus.get(i)).get();
					if (m == null) menus.remove(i);
					else m.rebuild();
				}
			}
		});
	}

	/**
	 * This throws when there is no tab or the time is not a number; read() relies on that to drop
	 * a line. An empty preference gives one empty line, which is dropped.
	 */
	private static long time(String line) {
		return Long.parseLong(line.substring(0, line.indexOf('\t')));
	}

	private static Vector read() {
		Vector v = new Vector();
		String[] lines = PreferenceManager.roaming.getString(KEY, "").split("\n");
		for (int i = 0; i < lines.length; i++) {
			try {
				time(lines[i]);
				v.add(lines[i]);
			} catch (RuntimeException e) {
				// not a "time TAB path" line
			}
		}
		return v;
	}

	void rebuild() {
		removeAll();
		Vector v = read();
		for (int i = 0; i < v.size(); i++) {
			String line = (String) v.get(i);
			final File f = new File(line.substring(line.indexOf('\t') + 1));
			// Files that no longer exist get no item but stay in the preferences.
			if (!f.exists()) continue;
			JMenuItem item = new JMenuItem(f.getName());
			item.setToolTipText(f.getPath());
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					opener.openDocument(f);
				}
			});
			add(item);
		}
		setEnabled(getItemCount() > 0);
	}
}
