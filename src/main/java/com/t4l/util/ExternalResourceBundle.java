package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** A resource bundle read from a .properties file on the disk rather than the class path. */
public class ExternalResourceBundle extends PropertyResourceBundle {
	ExternalResourceBundle(InputStream in) throws IOException {
		super(in);
	}
	/** Reads propertiesFile; getString throws MissingResourceException for a key it lacks. */
	public static ResourceBundle getBundle(File propertiesFile) throws IOException {
		InputStream in = new FileInputStream(propertiesFile);
		try {
			// The bundle reads all its entries in the constructor, so the stream can be closed on
			// return.
			return new ExternalResourceBundle(in);
		}
		finally {
			in.close();
		}
	}
}
