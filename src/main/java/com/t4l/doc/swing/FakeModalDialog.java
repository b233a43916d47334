package com.t4l.doc.swing;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog that acts modal without a nested event loop: setVisible(true) returns at once, but
 * while the dialog shows, its owner (which it stays in front of) takes no input.
 */
public class FakeModalDialog extends JDialog {
	public FakeModalDialog(Frame owner) {
		super(owner, false);
	}

	public void setVisible(boolean b) {
		// The owner is disabled before the dialog shows and enabled again when it hides, so it
		// ignores input meanwhile.
		getOwner().setEnabled(!b);
		super.setVisible(b);
	}
}
