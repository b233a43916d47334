package com.t4l.visual.controls;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A pluggable handler of a VisualCanvasPanel: it may take mouse and key events before the panel's
 * normal handling, paint over (or instead of) components, and handle the clipboard and selection
 * commands. Points are in canvas coordinates.
 */
public abstract class VisualComponentControls {

	/**
	 * Offers an event (a MouseEvent, or a KeyEvent with p null); true takes it. screenTransform
	 * maps screen pixels, abstractTransform canvas units, to the device.
	 */
	public abstract boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp, AffineTransform screenTransform,
			AffineTransform abstractTransform, boolean insideScrollPane);

	/** Tells this control that another one took the event. */
	public abstract void eventWasConsumed(AWTEvent e);

	/** The cursor to show for an event this control took; null for the default. */
	public abstract Cursor getCursor(MouseEvent e, Point2D p);

	/**
	 * Paints before component c is painted; true means this control painted it instead. With c
	 * null this paints the overlay, drawn after all components.
	 */
	public abstract boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp, AffineTransform screenTransform,
			AffineTransform abstractTransform);

	/** True if p is on a handle of this control for c (any handle when c is null). */
	public abstract boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp);

	// The commands below return true when this control handled them.

	public boolean copySelection() {
		// By default a control handles no command, so the panel goes on to ask the next control.
		return false;
	}

	public boolean cutSelection() {
		return false;
	}

	public boolean duplicateSelection() {
		return false;
	}

	public boolean deleteSelection() {
		return false;
	}

	public boolean pasteFromClipboard() {
		return false;
	}

	public boolean selectAll() {
		return false;
	}

	/**
	 * Returning false lets the panel ask the next control, or leaves the command to the caller.
	 */
	public boolean unselect() {
		return false;
	}
}
