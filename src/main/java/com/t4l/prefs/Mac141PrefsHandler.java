package com.t4l.prefs;

import com.apple.eawt.Application;

/**
 * Connects a PreferenceHandler to the Preferences item of the Mac application menu.
 * On any other system it does nothing.
 */
public class Mac141PrefsHandler {
	public Mac141PrefsHandler(PreferenceHandler handler) {
		// Returns before any Application call when not on a Mac.
		if (!FilePreferenceHandler.usingMac) {
			return;
		}
		Application app = Application.getApplication();
		// The listener gets this object and the handler.
		app.addApplicationListener(new PreferencesMenuHandler(this, handler));
		app.setEnabledPreferencesMenu(true);
	}
}
