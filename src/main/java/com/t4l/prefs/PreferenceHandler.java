package com.t4l.prefs;

/** Something that can show the preferences to the user. */
public interface PreferenceHandler {
	/** Opens the preferences dialog. */
	public void showPreferences();
}
