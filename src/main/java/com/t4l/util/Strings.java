package com.t4l.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A bundle of texts read from a .properties file on the class path, named like
 * "com/t4l/Application" or "com.t4l.image.resources.messages".
 * Nothing here throws: a missing bundle or key yields the key itself.
 */
public class Strings {
	ResourceBundle bundle;

	public Strings(String bundleName) {
		try {
			// On failure bundle stays null and every get returns its key.
			bundle = ResourceBundle.getBundle(bundleName);
		}
		catch (MissingResourceException e) {
			System.err.println("Strings: the bundle \""+bundleName+"\" was not found.");
		}
	}
	/** The text for key, or key if there is none. */
	public String get(String key) {
		if (bundle!=null) {
			try {
				return bundle.getString(key);
			}
			catch (MissingResourceException e) {
				System.err.println("Strings: missing key \""+key+"\"");
			}
		}
		return key;
	}
	/** Same as get(key). */
	public String getString(String key) {
		return get(key);
	}
	/** The text for key with {0} replaced by arg. */
	public String get(String key, Object arg) {
		return format(key, new Object[] {arg});
	}
	/** The text for key with {0} and {1} replaced. */
	public String get(String key, Object arg0, Object arg1) {
		return format(key, new Object[] {arg0, arg1});
	}
	/** Arguments go in as Strings so numbers print without grouping ("65535"), unless the text asks for a number format. */
	String format(String key, Object[] args) {
		String s = get(key);
		Object[] text = new Object[args.length];
		for (int i=0; i<args.length; i++) text[i] = String.valueOf(args[i]);
		try {
			return MessageFormat.format(s, text);
		}
		catch (IllegalArgumentException e) {
			// A number format such as {0,number} rejects a String argument with
			// IllegalArgumentException; the original objects are then used.
			return MessageFormat.format(s, args);
		}
	}
}
