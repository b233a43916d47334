package com.t4l.prefs;

import java.io.IOException;
import java.util.Properties;

/** Where a PreferenceManager reads and writes its table. */
public interface PreferenceStorageHandler {
	/**
	 * PreferenceManager copies the result into its own table.
	 */
	public Properties load() throws IOException;
	/**
	 * Gets the whole table each time.
	 */
	public void save(Properties info) throws IOException;
	public boolean canRead();
	public boolean canWrite();
	/** True for a store the user is not told about. */
	public boolean isHidden();
	/** Whether values other than plain Strings are supported. */
	public boolean supportExternalResources();
}
