package com.t4l.io.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of this package, from messages.properties beside this class. */
public class Messages {
	private Messages() {
	}

	/** Returns the text for key, or '!key!' when it is missing. */
	public static String getString(String key) {
		return getString(key, false);
	}

	/** Returns the text for key; when it is missing, null if nullIfMissing, else '!key!'. */
	public static String getString(String key, boolean nullIfMissing) {
		try {
			// ResourceBundle caches the bundle, so looking it up on each call is cheap.
			return ResourceBundle.getBundle("com.t4l.io.resources.messages").getString(key);
		} catch (MissingResourceException e) {
			// Wrapping the key in '!' makes a missing text show on screen instead of blank.
			return nullIfMissing ? null : '!' + key + '!';
		}
	}
}
