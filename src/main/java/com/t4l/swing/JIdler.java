/*
 * A Swing Timer advances a step counter every 80 ms, wrapping from 11 to 0, and repaints. Painting
 * draws nothing unless the timer runs, so stop() repaints to clear the last frame.
 */
package com.t4l.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/** A small spinning "busy" indicator; it is blank while stopped. */
public class JIdler extends JComponent {
	private int step;
	private final Timer timer = new Timer(80, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			step = (step + 1) % 12;
			repaint();
		}
	});

	public JIdler() {
		setPreferredSize(new Dimension(16, 16));
	}

	public void start() {
		timer.start();
	}

	public void stop() {
		timer.stop();
		repaint();
	}

	/** Twelve spokes, the one at the current step darkest. */
	protected void paintComponent(Graphics g0) {
		if (!timer.isRunning())
			return;
		// Works on a copy so the translate, rotate and stroke do not leak into the caller's
		// Graphics.
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float r = Math.min(getWidth(), getHeight()) / 2f;
		g.translate(getWidth() / 2.0, getHeight() / 2.0);
		g.setStroke(new BasicStroke(r / 4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		for (int i = 0; i < 12; i++) {
			// Spoke i lies (step - i + 12) % 12 steps behind, and the +12 keeps that non-negative;
			// e.g. step 3 and i 5 give 10, so alpha is 255 - 200 = 55.
			g.setColor(new Color(0, 0, 0, 255 - ((step - i + 12) % 12) * 20));
			g.drawLine(0, (int) (-r / 2), 0, (int) (-r + r / 8));
			g.rotate(Math.PI / 6);
		}
		g.dispose();
	}
}
