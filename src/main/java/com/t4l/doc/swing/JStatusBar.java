package com.t4l.doc.swing;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The status line at the bottom of a frame. It starts hidden, as the frame's
 * showingStatusBar flag does; ApplicationFrame.setShowingStatusBar shows it.
 */
public class JStatusBar extends JPanel {
	public JStatusBar() {
		// Left-aligned, with 5-pixel horizontal and 2-pixel vertical gaps.
		super(new FlowLayout(FlowLayout.LEFT, 5, 2));
		// A 1-pixel gray line along the top only.
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray));
		setVisible(false);
	}
}
