package com.t4l.doc.swing;

import com.t4l.doc.swing.resources.Messages;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The zoom control of a frame: a slider from 10% to 800% bound to the current canvas panel's
 * magnification (1 = 100%), and buttons to fit, to show 100% and, where the frame offers it, to
 * show everything.
 */
public class MagnificationSlider extends JPanel implements ChangeListener, PropertyChangeListener, ActionListener {
	/**
	 * 10 to 800 in percent, i.e. magnifications from 0.1 to 8; the slider starts at 100.
	 */
	final JSlider slider = new JSlider(10, 800, 100);
	VisualCanvasPanel vcp;
	/** True while the slider follows the panel, so that does not set the magnification back. */
	boolean adjusting;

	public MagnificationSlider(ApplicationFrame frame) {
		super(new FlowLayout(FlowLayout.LEFT, 3, 0));
		add(slider);
		slider.addChangeListener(this);
		add(button("ZOOM TO FIT", "MagnificationSlider.Fit")); //$NON-NLS-1$
		add(button("ZOOM TO 100", "MagnificationSlider.ActualSize")); //$NON-NLS-1$
		// The zoom-to-everything button exists only when the frame asks for it.
		if (frame.includeZoomToEverything())
			add(button("ZOOM TO EVERYTHING", "MagnificationSlider.Everything")); //$NON-NLS-1$
		setVisualCanvasPanel(frame.getVisualCanvasPanel());
	}

	private JButton button(String command, String key) {
		JButton b = new JButton(Messages.getString(key));
		b.setActionCommand(command);
		b.addActionListener(this);
		return b;
	}

	/** Binds the control to p (the selected document's panel, may be null). */
	public void setVisualCanvasPanel(VisualCanvasPanel p) {
		// The old panel stops driving the slider.
		if (vcp != null) vcp.removePropertyChangeListener(this);
		vcp = p;
		if (p != null) p.addPropertyChangeListener(this);
		Component[] c = getComponents();
		for (int i = 0; i < c.length; i++)
			c[i].setEnabled(p != null);
		// Syncs the slider to the new panel. With no panel, the slider keeps its last value.
		propertyChange(null);
	}

	/** The panel fires a property change whenever its view changes. */
	public void propertyChange(PropertyChangeEvent e) {
		if (vcp == null) return;
		// Without this flag, stateChanged would write the rounded value back, e.g. turning 1.234
		// into 1.23.
		adjusting = true;
		// E.g. 1.5 shows as 150. Values outside 0.1 to 8 are clamped by the slider's model.
		slider.setValue((int) Math.round(vcp.getMagnification() * 100));
		adjusting = false;
	}

	public void stateChanged(ChangeEvent e) {
		// E.g. 250 sets a magnification of 2.5.
		if (!adjusting && vcp != null) vcp.setMagnification(slider.getValue() / 100.0);
	}

	public void actionPerformed(ActionEvent e) {
		// The command string, e.g. "ZOOM TO FIT", is passed to the panel unchanged.
		if (vcp != null) vcp.setMagnification(e.getActionCommand());
	}
}
