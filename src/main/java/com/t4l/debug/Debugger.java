package com.t4l.debug;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The debugging switch ("-debug") and the debug outputs it turns on. */
public class Debugger {

	/** Traces the image toolkits and marks images taken from the image cache. */
	public static final int IMAGE_OUTPUT_MASK = 1;
	/** Reports cached images not handed back by shutdown. */
	public static final int SHUTDOWN_CHECKOUT_IMAGE_MASK = 2;

	private static boolean debugging = false;
	/**
	 * Vector is synchronized, so listeners can be added from any thread.
	 */
	private static final Vector listeners = new Vector();

	public static boolean isDebugging() {
		return debugging;
	}

	/** Turns debugging on or off and tells the listeners when that changes. */
	public static void setDebugging(boolean b) {
		// No event is sent when the state does not change.
		if (debugging == b) {
			return;
		}
		debugging = b;
		ChangeEvent e = new ChangeEvent(Debugger.class);
		// Listeners are told from a snapshot, so one may add another while being notified.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++) {
			((ChangeListener) l[i]).stateChanged(e);
		}
	}

	/** Whether the debug output named by mask is on: every one is on while debugging. */
	public static boolean getMask(int mask) {
		return debugging;
	}

	public static void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}
}
