/*
 * Stand-in for the JDK's internal sun.awt.shell.ShellFolder (java.desktop), so that
 * com.t4l.image.ImageUtilities compiles on Java 17 without --add-exports. Compile-only: at run time
 * the JVM loads the JDK's own class from java.desktop and never this one, so the body is minimal.
 */
package sun.awt.shell;

import java.io.File;
import java.io.FileNotFoundException;

/** A file seen through the platform shell. */
public class ShellFolder extends File {
	protected ShellFolder(String path) {
		super(path);
	}

	/** Returns the shell folder of an existing file. */
	public static ShellFolder getShellFolder(File file) throws FileNotFoundException {
		if (!file.exists()) throw new FileNotFoundException(file.getPath());
		return new ShellFolder(file.getPath());
	}
}
