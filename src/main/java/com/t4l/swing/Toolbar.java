package com.t4l.swing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JToolBar;

/** A fixed (not floatable) tool bar. */
public class Toolbar extends JToolBar {
	public Toolbar(int orientation) {
		super(orientation);
		setFloatable(false);
	}

	/** Enables or disables the buttons made from action a. */
	public void setEnabled(Action a, boolean b) {
		// Only direct children are checked, and Actions are compared by identity. Every button
		// sharing a is changed; buttons without an Action are left alone.
		Component[] c = getComponents();
		for (int i = 0; i < c.length; i++)
			if (c[i] instanceof AbstractButton && ((AbstractButton) c[i]).getAction() == a)
				c[i].setEnabled(b);
	}
}
