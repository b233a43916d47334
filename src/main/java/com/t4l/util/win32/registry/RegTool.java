package com.t4l.util.win32.registry;

/** Reads and writes the Windows registry; roots are given as "HKLM", "HKCU" and so on. */
public interface RegTool {

	/** The data of value under root\path, or null. */
	String get(String root, String path, String value) throws Exception;

	/**
	 * The names of the keys directly under root\path.
	 */
	String[] getSubkeys(String root, String path);

	/**
	 * Sets value under root\path to data.
	 */
	void put(String root, String path, String value, String data) throws Exception;

	boolean keyExists(String root, String path) throws Exception;

	/** Whether this tool works on this computer. */
	boolean isAvailable();
}
