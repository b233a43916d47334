package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/** A copy of a menu item for a pop-up menu; choosing it clicks the original. */
public class MimicMenuItem extends JMenuItem {
	private final JMenuItem original;
	private final boolean showIcon;

	public MimicMenuItem(JMenuItem original, boolean showIcon) {
		this.original = original;
		this.showIcon = showIcon;
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// doClick(0) fires the original's listeners and Action with no pressed-look delay.
				MimicMenuItem.this.original.doClick(0);
			}
		});
		// The copy is not kept in step automatically; callers must call update() when the original
		// changes.
		update();
	}

	/** Copies the text, enabled state and (if shown) the icon of the original. */
	public void update() {
		setText(original.getText());
		setEnabled(original.isEnabled());
		setIcon(showIcon ? original.getIcon() : null);
	}
}
