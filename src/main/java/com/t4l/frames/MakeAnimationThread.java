/*
 * Runs the make-animation command off the event thread. It gathers the movie types of the
 * available exporters, asks the user on the event thread for a type and then for a destination
 * file, and exports with a feedback monitor. A null export result is reported as an error.
 * Whatever happens, including an early return, the tool bar's make-animation button is enabled
 * again at the end.
 */
package com.t4l.frames;

import com.t4l.animation.Animation;
import com.t4l.animation.export.AnimationExporter;
import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.animation.export.QTAnimationExporter;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.MessageDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Makes a movie or animated GIF of the window's frames: the user picks a type (and its settings)
 * and a file, then the exporter of that type writes it. The tool bar button is enabled again at the end.
 */
final class MakeAnimationThread extends Thread {
	final FRWindowActionListener listener;

	MakeAnimationThread(FRWindowActionListener listener) {
		this.listener = listener;
	}

	public void run() {
		final FRWindow w = listener.window;
		try {
			final Animation a = w.docEditor.root;
			// An animation with no frames ends here, and the finally block still re-enables the
			// button.
			if (a.getFrameCount() == 0) return;
			final Hashtable exporters = new Hashtable();
			final Vector types = new Vector();
			add(new GifAnimationExporter(), exporters, types);
			// The movie exporter may fail to load. In that case only the GIF types are offered and
			// the command goes on.
			try {
				add(new QTAnimationExporter(), exporters, types);
			} catch (Throwable t) {
				System.err.println("No movie types: " + t);
			}
			final String title = FRWindow.strings.get("action.makeAnimation");
			// This is a one-element array, so the dialog code on the event thread can hand the
			// chosen type back. It stays null on Cancel or when the dialog is closed.
			final String[] type = new String[1];
			// invokeAndWait blocks this thread until the dialog closes, so type[0] is final before
			// it is read below.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					final JComboBox box = new JComboBox(types);
					JButton settings = new JButton(FRWindow.strings.get("MakeAnimationSettings"));
					settings.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							String t = (String) box.getSelectedItem();
							AnimationExporter x = (AnimationExporter) exporters.get(t);
							if (x.isMovieTypeEditable(t)) x.editMovieType(t, w, a, PreferenceManager.roaming);
						}
					});
					JPanel p = new JPanel();
					p.add(box);
					p.add(settings);
					if (JOptionPane.showConfirmDialog(w, p, title, JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
						type[0] = (String) box.getSelectedItem();
				}
			});
			if (type[0] == null) return;
			File dest = MiscIO.saveFileDialog(null, w, w.getOpenDocumentName(), type[0]);
			if (dest == null) return;
			FeedbackMonitor fm = w.showFeedbackMonitor(dest.getName(), title);
			File r = null;
			try {
				// Each type maps to the exporter that listed it, so the chosen type picks the
				// exporter. A null result means no file was written.
				r = ((AnimationExporter) exporters.get(type[0])).exportMovie(a, null, fm, dest, PreferenceManager.roaming);
			} finally {
				fm.finish();
			}
			if (r == null) MessageDialog.showErrorDialog(w, FRWindow.strings.get("MakeAnimationError", dest.getName()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			w.toolbar.setEnabled(w.actions.makeAnimation, true);
		}
	}

	private static void add(AnimationExporter x, Hashtable exporters, Vector types) {
		String[] t = x.getMovieTypes();
		for (int i = 0; i < t.length; i++) {
			exporters.put(t[i], x);
			types.add(t[i]);
		}
	}
}
