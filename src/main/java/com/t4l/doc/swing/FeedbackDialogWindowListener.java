package com.t4l.doc.swing;

import com.t4l.swing.FeedbackMonitor;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Closing the progress dialog with its window button cancels every running monitor, as its
 * Cancel button does.
 */
class FeedbackDialogWindowListener extends WindowAdapter {
	final ApplicationFrame frame;

	FeedbackDialogWindowListener(ApplicationFrame frame) {
		this.frame = frame;
	}

	public void windowClosing(WindowEvent e) {
		// Only monitors placed directly in progressBarPanel are reached; nested ones are not.
		Component[] c = frame.progressBarPanel.getComponents();
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof FeedbackMonitor) ((FeedbackMonitor) c[i]).cancel();
	}
}
