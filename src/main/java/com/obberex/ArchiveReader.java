package com.obberex;

import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.util.Hashtable;

/**
 * What is known while an archive (a .vbd zip) is read: its entries unpacked to files, a few
 * properties and the monitor of the reading, for the objects read from it to find.
 */
public class ArchiveReader {
	/**
	 * Static, so only one archive's data is held at a time; clear() must run before the next
	 * archive is read, or its entries and properties stay visible.
	 */
	static Hashtable files = new Hashtable(), properties = new Hashtable();
	static FeedbackMonitor monitor;

	public static void putFeedbackMonitor(FeedbackMonitor fm) {
		monitor = fm;
	}

	public static void setProperty(String key, String value) {
		// Hashtable rejects a null key or value with a NullPointerException.
		properties.put(key, value);
	}

	public static String getProperty(String key) {
		// Null when the key was never set or after clear().
		return (String) properties.get(key);
	}

	/** Records the file an entry was unpacked to. */
	public static void putFile(String entryName, File f) {
		files.put(entryName, f);
	}

	public static File getFile(String entryName) {
		return (File) files.get(entryName);
	}

	/** Forgets the archive once it is read. */
	public static void clear() {
		files.clear();
		properties.clear();
		monitor = null;
	}
}
