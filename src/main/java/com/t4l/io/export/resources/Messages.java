package com.t4l.io.export.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of this package, from messages.properties beside this class. */
public class Messages {
	private Messages() {
	}

	/** Returns the text for key, or '!key!' when it is missing. */
	public static String getString(String key) {
		try {
			// Looked up on each call; ResourceBundle caches the loaded bundle.
			return ResourceBundle.getBundle("com.t4l.io.export.resources.messages").getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
