package com.t4l.doc.swing;

import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Hosts the panels of editors, stacked from the top. On every selection change each panel is
 * shown while its editor accepts the selection, and then reloaded.
 */
public class EditingPanel extends JPanel implements ChangeListener {
	final Vector editors = new Vector();
	final JPanel stack = new JPanel(new GridBagLayout());

	public EditingPanel(SelectionModel selectionModel) {
		super(new BorderLayout());
		// Placed at NORTH, the panels keep their preferred height at the top instead of
		// stretching.
		add(stack, BorderLayout.NORTH);
		selectionModel.addChangeListener(this);
	}

	public void addEditor(Editor editor) {
		editors.add(editor);
		JPanel p = editor.getPanel();
		if (p != null) {
			GridBagConstraints c = new GridBagConstraints();
			// With the default relative gridy, each panel goes below the previous one and spans
			// the full width.
			c.gridx = 0;
			c.weightx = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			stack.add(p, c);
		}
		// A new editor is shown or hidden at once for the current selection. The event argument is
		// unused, so null is allowed.
		stateChanged(null);
	}

	public void stateChanged(ChangeEvent e) {
		for (int i = 0; i < editors.size(); i++) {
			Editor editor = (Editor) editors.get(i);
			JPanel p = editor.getPanel();
			if (p == null) continue;
			boolean show = editor.shouldShow();
			p.setVisible(show);
			// Hidden panels are not reloaded.
			if (show) editor.updatePanel();
		}
		revalidate();
		repaint();
	}
}
