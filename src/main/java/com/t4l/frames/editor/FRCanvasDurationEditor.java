/*
 * Provides the duration controls for a single canvas in a frames window. There is an inline panel
 * with a numeric field and a slider, and an object-menu item that opens a dialog holding only the
 * field. Both read the value through getDuration and write it through setDuration, and a write
 * refused with LockedException is reported through raiseLocked. After its first refresh, the
 * inline panel refreshes itself again whenever the window's selection model fires its pre-change
 * listeners.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCanvasDurationEditor extends CanvasDurationEditor
{
Strings strings = Frames.editorStrings;

FRWindow f;

public FRCanvasDurationEditor(FRWindow f)
{
	super(f);
	this.f = f;
}

/**
 * Hidden whenever the window is in capture mode; otherwise the superclass decides.
 */
public boolean shouldShow()
{
	if (f.isCaptureMode())
		return false;
	return super.shouldShow();
}

SimplePanel simplePanel = new SimplePanel(this);
public JPanel getPanel()
{
	return simplePanel;
}
public void updatePanel()
{
	simplePanel.updatePanel();
}

/**
 * Inline editor laid out in two rows: the label, the field and the seconds label on the first row,
 * and the slider spanning every column on the second.
 */
static class SimplePanel extends JPanel
{
final FRCanvasDurationEditor owner;
public SimplePanel(FRCanvasDurationEditor owner)
{
	super(new GridBagLayout());
	this.owner = owner;
	slider = new FloatSlider(SwingConstants.HORIZONTAL, 0.0f, 10.0f, 0.0f, 100);
	secondsLabel = new JLabel(owner.strings.get("DURATION_SECONDS_LABEL"));
	durationField = new FloatPanel(6, 0.0f, 999.0f);
	durationLabel = new JLabel(owner.strings.get("DURATION_LABEL"));
	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	c.weightx = 0;
	c.weighty = 1;

	c.insets = normalInsets;
	add(durationLabel, c);
	c.gridx++;
	c.weightx=0;
	c.fill = c.NONE;
	c.anchor = c.WEST;
	add(durationField, c);
	c.fill = c.HORIZONTAL;
	c.weightx = 1;
	c.gridx++;
	// The extra 5 pixels on the left separate the seconds label from the field. The seconds cell
	// is the only one on the first row with horizontal weight, so it absorbs the spare width.
	c.insets = new Insets(
		normalInsets.top, normalInsets.left + 5,
		normalInsets.bottom, normalInsets.right);
	secondsLabel.setHorizontalAlignment(SwingConstants.LEFT);
	add(secondsLabel, c);
	
	// Restored before the slider row so the slider does not inherit the extra left gap.
	c.insets = normalInsets;
	c.anchor = c.EAST;
	c.gridy++;
	c.gridx = 0;
	c.fill = c.BOTH;
	c.gridwidth = c.REMAINDER;
	add(slider, c);

	slider.addChangeListener(changeListener);
	durationField.addChangeListener(changeListener);

	// Kill the keyboard listeners so that our slider doesn't conflict
	// with the canvas.
	slider.addMouseListener(new MouseAdapter() {
		public void mouseEntered(MouseEvent e)
			{ SelectionTool.disableKeyboardListening(); }
		public void mouseExited(MouseEvent e)
			{ SelectionTool.enableKeyboardListening(); }
		});
	Editor.setFont(this, preferedFont, null);
	durationField.setToolTipText(owner.strings.get("DURATION_FIELD_TIP"));
	slider.setToolTipText(owner.strings.get("DURATION_SLIDER_TIP"));
	}

FloatSlider slider;

JLabel secondsLabel;
FloatPanel durationField;
JLabel durationLabel;

/**
 * Nesting count of programmatic updates. While it is above zero the change listener ignores
 * events, so mirroring one control into the other, or refreshing from the model, never writes back
 * through setDuration.
 */
int adjusting = 0;

ChangeListener changeListener = new ChangeListener() {
	public void stateChanged(ChangeEvent e)
		{
		if (adjusting == 0)
			{
			Object source = e.getSource();
			float val = 0;
			if (source == slider)
				val = slider.getFloatValue();
			else
				val = durationField.getFloat();

			// Raised before setDuration and the mirror update, so the change event fired by the
			// other control is ignored instead of calling setDuration a second time.
			adjusting++;
			try {
				owner.setDuration(val); 
				// The other control shows the new value too.
				if (source == slider) durationField.setFloat(val); else slider.setFloatValueSafely(val);
				}
			catch (LockedException ex)
				{
				// A refused slider change is put back to the stored duration; updatePanel nests
				// its own increment and leaves the counter at one when it returns. A refused field
				// edit is left as typed.
				if (source == slider)
					updatePanel();
				raiseLocked(owner.f, ex);
				}
			adjusting--;
			}
		}
	};

ChangeListener preListener;
public void updatePanel()
{
	adjusting++;
	float v = owner.getDuration();
	slider.setFloatValueSafely(v);
	durationField.setFloat(v);
	// The pre-change listener is registered only once, on the first refresh; from then on it calls
	// this method whenever the selection model fires it.
	if (preListener == null)
		{
		preListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e)
				{
				updatePanel();
				}
			};
		owner.f.getSelectionModel().addPreChangeListener(preListener);
		}
	adjusting--;
}

}

JMenuItem durationItem;
public void updateObjectMenu(JMenu objectMenu)
{
	if (!shouldShow())
		return;
	// A separator is added only when the menu already holds items.
	if (objectMenu.getItemCount() > 0)
		objectMenu.addSeparator();
	// The item and its dialog panel are created once and reused. Later calls add the same item
	// again, and load refreshes the field before each showing.
	if (durationItem == null)
		{
		durationItem = new JMenuItem(strings.get("durationMenuItem"));
		durationItem.addActionListener(new ActionListener() {
			MenuPanel mp = new MenuPanel(FRCanvasDurationEditor.this);
			public void actionPerformed(ActionEvent e)
				{
				mp.load();
				mp.showDialog(FRCanvasDurationEditor.this.f, 
					FRCanvasDurationEditor.this.strings.get("durationDialogName"));
				}
		});
		}
	objectMenu.add(durationItem);
}


static class MenuPanel extends SaveablePanel
{
FloatPanel durationField;
JLabel durationLabel;
JLabel secondLabel;

final FRCanvasDurationEditor owner;

public MenuPanel(FRCanvasDurationEditor owner)
{
	this.owner = owner;
	durationField = new FloatPanel(6, 0.0f, 999.0f);
	durationLabel = new JLabel(owner.strings.get("DURATION_LABEL"));
	secondLabel = new JLabel(owner.strings.get("DURATION_SECONDS_LABEL"));
	setLayout(new GridBagLayout());
	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	c.weightx = 0;
	c.weighty = 0;
	c.fill = GridBagConstraints.NONE;
	c.insets = new Insets(3, 3, 3, 3);
	add(durationLabel, c);
	c.gridx++;
	add(durationField, c);
	c.gridx++;
	add(secondLabel, c);
	durationField.setToolTipText(owner.strings.get("DURATION_FIELD_TIP"));
}

protected String getRevertText()
	{ return null; }

public void load()
	{durationField.setFloat(owner.getDuration());}

/**
 * Returns true when the field differs from the current duration, and false when they are equal.
 */
public boolean isDirty()
	{
	if (durationField.getFloat() != owner.getDuration())
		return true;
	else
		return false;
	}

/**
 * A LockedException is reported later on the event thread through raiseLocked, and true is
 * returned whether or not the duration was stored.
 */
public boolean save()
	{ 
	try {
		owner.setDuration(durationField.getFloat()); 
	} catch (final LockedException e) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
				{
				raiseLocked(owner.f, e);
				}});
	}
	return true;
	}
}
}
