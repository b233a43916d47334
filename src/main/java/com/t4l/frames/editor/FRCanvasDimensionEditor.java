/*
 * Builds a resize dialog once and reuses it each time it is shown. The dialog has width and height
 * fields, a scale check box, and a 3 x 3 grid of anchor buttons that are enabled only while
 * scaling is off. showDialog fills the fields from the current frame's size. On OK it resizes
 * every frame under the document root in one undoable action, or reports a locked document.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.swing.FloatPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ResizeCanvasAction;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The frame size dialog: gives every frame of the animation a new size in pixels, scaling the
 * contents or keeping them at the chosen anchor (one of a 3 x 3 grid).
 */
public class FRCanvasDimensionEditor {
	FRWindow window;
	FloatPanel width = new FloatPanel(6, 1, 10000, 640, 1), height = new FloatPanel(6, 1, 10000, 480, 1);
	JCheckBox scale;
	JToggleButton[] anchors = new JToggleButton[9];
	JPanel panel = new JPanel(new GridBagLayout());

	public FRCanvasDimensionEditor(FRWindow window) {
		this.window = window;
		Strings s = Frames.editorStrings;
		scale = new JCheckBox(s.get("RESIZE_SCALE"), true);
		JPanel grid = new JPanel(new GridLayout(3, 3));
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < 9; i++) {
			grid.add(anchors[i] = new JToggleButton());
			anchors[i].setPreferredSize(new Dimension(22, 22));
			// The buttons start disabled because the scale box starts checked.
			anchors[i].setEnabled(false);
			group.add(anchors[i]);
		}
		// The centre button is the default anchor, and the ButtonGroup keeps only one button
		// selected.
		anchors[4].setSelected(true);
		scale.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				for (int i = 0; i < 9; i++)
					anchors[i].setEnabled(!scale.isSelected());
			}
		});
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		c.gridy = 0;
		panel.add(new JLabel(s.get("RESIZE_WIDTH")), c);
		panel.add(width, c);
		panel.add(new JLabel(s.get("RESIZE_PIXELS")), c);
		c.gridy++;
		panel.add(new JLabel(s.get("RESIZE_HEIGHT")), c);
		panel.add(height, c);
		panel.add(new JLabel(s.get("RESIZE_PIXELS")), c);
		c.gridy++;
		c.gridwidth = GridBagConstraints.REMAINDER;
		panel.add(scale, c);
		c.gridy++;
		panel.add(new JLabel(s.get("RESIZE_ANCHOR")), c);
		c.gridy++;
		c.anchor = GridBagConstraints.CENTER;
		panel.add(grid, c);
	}

	/** Shows the dialog with the current frame's size and resizes all frames on OK. */
	public void showDialog() {
		VisualCanvas current = window.getCanvas();
		if (current == null)
			return;
		Vector v = new Vector();
		CanvasDurationEditor.collect(current.getRoot(), v);
		MeasuredDimension2D d = current.getDimension2D();
		// The size is read in these units at the frame's resolution, then rounded to whole numbers
		// for the fields.
		d.setUnits(0, current.getResolution());
		width.setFloat(Math.round(d.getWidth()));
		height.setFloat(Math.round(d.getHeight()));
		if (JOptionPane.showConfirmDialog(window, panel, Frames.editorStrings.get("RESIZE_TITLE"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		// The anchor is 1 to 9, counting the grid row by row from the top left; for example, the
		// centre button at index 4 gives 5. While scaling is on the loop never runs, so the anchor
		// stays -1.
		int anchor = -1;
		for (int i = 0; i < 9 && !scale.isSelected(); i++)
			if (anchors[i].isSelected())
				anchor = i + 1;
		DocumentEditor docEditor = window.getDocumentEditor();
		try {
			// All frames found under the root are resized together, not only the current one, and
			// the current frame's resolution goes with the new size.
			docEditor.getActionManager().perform(new ResizeCanvasAction(docEditor,
					(VisualCanvas[]) v.toArray(new VisualCanvas[v.size()]),
					new MeasuredDimension2D(Math.round(width.getFloat()), Math.round(height.getFloat()), 0),
					scale.isSelected(), anchor, (float) current.getResolution(), null));
		} catch (LockedException e) {
			// When the document is locked, the error goes to Editor.raiseLocked with this window.
			Editor.raiseLocked(window, e);
		}
	}
}
