/*
 * Stand-in for the JDK's internal sun.awt.shell.Win32ShellFolderManager2 (Windows java.desktop),
 * so that com.t4l.win.MaskedShellFolderManager compiles on Java 17 without --add-exports.
 * Compile-only: at run time the JVM resolves sun.awt.shell to java.desktop and never loads this
 * class, so the body is minimal.
 */
package sun.awt.shell;

/** The Windows shell folder manager: answers key lookups for file choosers. */
public class Win32ShellFolderManager2 {
	public Win32ShellFolderManager2() {
	}

	/** Returns the value for a shell key; this stand-in knows none. */
	public Object get(String key) {
		// Always null, unlike the JDK class.
		return null;
	}
}
