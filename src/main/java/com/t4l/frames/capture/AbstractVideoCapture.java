package com.t4l.frames.capture;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A camera: it is set up at a size, previews into a live image and tells its change listeners of
 * each new frame; a snapshot is a copy of the live image.
 */
public abstract class AbstractVideoCapture {
	private Vector listeners = new Vector();

	/** The controls that choose the camera and its settings. */
	public abstract JPanel getControls();

	/** Starts the camera at the size: null if it works, else a message for the user. */
	public abstract String getSetupError(Dimension d);

	/** The live image; it changes as frames come in. */
	public abstract BufferedImage getPlaythroughImage();

	public abstract void startPreviewing() throws Exception;

	public abstract void stopPreviewing() throws Exception;

	/** Releases the camera. */
	public abstract void dispose();

	/** A copy of the live image, or null if there is none yet. */
	public BufferedImage getSnapshotImage() {
		// Copies the live image, so the snapshot stays fixed while new frames overwrite the live
		// one.
		BufferedImage live = getPlaythroughImage();
		if (live == null)
			return null;
		// The copy is always ARGB, whatever type the live image has.
		BufferedImage copy = new BufferedImage(live.getWidth(), live.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(live, 0, 0, null);
		g.dispose();
		return copy;
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	/** Tells the listeners a new frame is in the live image. */
	protected void fireChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		// Listeners are copied first, so one may add or remove listeners while being told.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(e);
	}
}
