package com.t4l.swing;

import javax.swing.Action;
import javax.swing.JToggleButton;

/** A tool bar button for an Action that can stay selected, as a tool does. */
public class ToolbarButton extends JToggleButton {
	public ToolbarButton(Action a) {
		super(a);
		// Not focusable, so clicking it leaves keyboard focus where it was.
		setFocusable(false);
	}
}
