package com.t4l.io.export;

import com.t4l.io.export.resources.Messages;
import com.t4l.swing.ToolbarButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The tools of the Export dialog. Each action passes its event on to the listener given to the
 * constructor, with the action as the event's source.
 */
class ExportDialogActions
{
	Action magnifyTool, handTool;
	ActionListener listener;

	/**
	 * @param enabled whether the actions start enabled.
	 */
	public ExportDialogActions(boolean enabled, ActionListener listener) {
		this.listener = listener;
		magnifyTool = makeAction("ExportDialog.MagnifyTool", enabled);
		handTool = makeAction("ExportDialog.HandTool", enabled);
	}
	Action makeAction(String key, boolean enabled) {
		// The name is the message text; a missing key shows as !key!.
		Action a = new AbstractAction(Messages.getString(key)) {
			public void actionPerformed(ActionEvent e) {
				// The new event has this action as its source, so the listener tells the tools
				// apart by comparing e.getSource() with magnifyTool or handTool.
				listener.actionPerformed(new ActionEvent(this, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
			}
		};
		// The tool tip comes from the key with "Tip" appended.
		a.putValue(Action.SHORT_DESCRIPTION, Messages.getString(key + "Tip"));
		a.setEnabled(enabled);
		return a;
	}
	/**
	 * Makes a tool bar button for a.
	 * @param showText whether the button shows the action's name.
	 * @param showToolTip whether the button shows the action's description as its tool tip.
	 */
	public ToolbarButton makeToolbarButton(Action a, boolean showText, boolean showToolTip) {
		ToolbarButton b = new ToolbarButton(a);
		// Cleared after construction, overriding the text and tool tip the button took from the
		// action.
		if (!showText)
			b.setText(null);
		if (!showToolTip)
			b.setToolTipText(null);
		return b;
	}
}
