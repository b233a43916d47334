package com.t4l.prefs;

import javax.swing.SwingUtilities;

/** The thread PreferencesMenuHandler starts: opens the preferences on the event thread. */
final class ShowPreferencesThread extends Thread {
	final PreferencesMenuHandler outer;
	private final PreferenceHandler prefHandler;

	ShowPreferencesThread(PreferencesMenuHandler outer, PreferenceHandler prefHandler) {
		this.outer = outer;
		this.prefHandler = prefHandler;
	}
	public void run() {
		// Swing work belongs on the event thread, so the dialog is queued there rather than opened
		// from this thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				prefHandler.showPreferences();
			}
		});
	}
}
