package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/** Adds jars to the running class path. */
public class ClassPathHacker {

	/**
	 * Adds the jar or zip at path to the system class loader. Fails when that loader is not a
	 * URLClassLoader (Java 9 and later).
	 */
	public static void addFile(String path) throws IOException {
		ClassLoader cl = ClassLoader.getSystemClassLoader();
		if (!(cl instanceof URLClassLoader))
			throw new IOException("The system class loader cannot take \"" + path + "\".");
		try {
			// addURL is protected, so it is reached by reflection and made accessible before the
			// call.
			Method m = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
			m.setAccessible(true);
			// Going through toURI escapes spaces and other characters in the path.
			m.invoke(cl, new Object[] { new File(path).toURI().toURL() });
		} catch (Exception e) {
			// Every reflection failure is reported as an IOException, so callers handle one type.
			throw new IOException("\"" + path + "\" could not be added to the class path: " + e);
		}
	}
}
