package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/** A borderless, centred window showing the start-up image with a status line. */
public class SplashScreen extends JWindow {
	private static SplashScreen current;
	private String text = "";
	private final JComponent view;

	public SplashScreen(final BufferedImage image) {
		view = new JComponent() {
			protected void paintComponent(Graphics g) {
				g.drawImage(image, 0, 0, null);
				if (text.length() > 0) {
					g.setColor(Color.black);
					g.setFont(getFont().deriveFont(11f));
					g.drawString(text, 10, getHeight() - 10);
				}
			}
		};
		view.setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
		getContentPane().add(view);
		pack();
		setLocationRelativeTo(null);
		// The most recently constructed splash is the one setDisplayText writes to, even before it
		// is shown.
		current = this;
	}

	public void hide() {
		super.hide();
		// Component.setVisible(false) also ends up here. current is cleared only if it is still
		// this one, so a newer splash stays reachable.
		if (current == this)
			current = null;
	}

	/** Shows s as the status line of the splash screen, if one is up; "" clears it. */
	public static void setDisplayText(String s) {
		// A local copy, so a hide on another thread cannot null it between the check and its use.
		SplashScreen splash = current;
		if (splash == null)
			return;
		splash.text = s == null ? "" : s;
		// On the event thread a queued repaint would wait until the current work ends, so paint at
		// once. Other threads queue a repaint.
		if (SwingUtilities.isEventDispatchThread())
			splash.view.paintImmediately(0, 0, splash.view.getWidth(), splash.view.getHeight());
		else
			splash.view.repaint();
	}
}
