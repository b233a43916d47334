package com.t4l.swing;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Two previews side by side, each with an information panel below it. Panning or zooming one
 * moves the other the same way.
 */
public class DualScrollablePreview extends JPanel {
	public DualScrollablePreview(ScrollablePreview left, ScrollablePreview right, JComponent leftInfo, JComponent rightInfo) {
		super(new GridBagLayout());
		// These links are what make panning or zooming one preview move the other.
		left.partner = right;
		right.partner = left;
		left.setBorder(BorderFactory.createLineBorder(Color.gray));
		right.setBorder(BorderFactory.createLineBorder(Color.gray));
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 5, 5, 5);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		add(left, c);
		c.gridx = 1;
		add(right, c);
		// Row 1 keeps gridx 1 from above, so rightInfo goes under right before gridx is reset for
		// leftInfo.
		c.gridy = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(rightInfo, c);
		c.gridx = 0;
		add(leftInfo, c);
	}
}
