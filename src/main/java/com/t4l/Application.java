package com.t4l;

import com.t4l.qt.QTMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Base class of an application: its name, version and strings, and the start-up checks of the
 * look and feel, the system and QuickTime. Each check returns true when a requirement is not met.
 */
public class Application {

	public static String APPLICATION_NAME;
	public static float APPLICATION_VERSION;
	public static Strings applicationStrings;

	/** Installs the system look and feel. */
	public static void setLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/** Warns when Java is older than javaVersion or, on a Mac, the system is older than 10.minor.bugfix. */
	public static boolean checkMinimumRequirements(float javaVersion, int minor, int bugfix, String appName) {
		boolean wrong = false;
		// Both tests run even after the first fails, so two warnings may show; the result is true
		// if either warned.
		if (Misc.getJavaVersion() < javaVersion) {
			wrong = warn("Application.OldJava", appName, "Java " + javaVersion, false);
		}
		// os.version is compared part by part: "10.3.9" against minor 4, bugfix 0 is older.
		if (OSTricks.usingMac && olderThan(System.getProperty("os.version"), new int[] {10, minor, bugfix})) {
			wrong = warn("Application.OldSystem", appName, "Mac OS X 10." + minor + "." + bugfix, false);
		}
		return wrong;
	}

	/**
	 * Warns when the computer has less memory than required. windows and mac each give {memory in MB,
	 * processor speed in MHz}; Java cannot read a steady processor speed (power saving changes it), so
	 * only the memory is tested. When fatal, the program exits after the warning.
	 */
	public static boolean checkMinimumRequirements(int[] windows, int[] mac, String appName, boolean fatal) {
		int[] min = OSTricks.usingMac ? mac : windows;
		// Bytes to MB; an unknown size of -1 stays -1 after the shift, so mb >= 0 skips the test.
		long mb = OSTricks.physicalMemory() >> 20;
		// warn runs only when memory is short; only min[0] is read.
		return mb >= 0 && mb < min[0] && warn("Application.LowMemory", appName, min[0] + " MB", fatal);
	}

	/**
	 * Tests the screen against minimum (may be null) and recommended, warning when warnMinimum or
	 * warnRecommended asks for it; below the minimum with fatal set, the program exits after the
	 * warning. Returns true when the screen is smaller than recommended.
	 */
	public static boolean checkMinimumRequirements(Dimension minimum, Dimension recommended, String appName,
			boolean fatal, boolean warnMinimum, boolean warnRecommended) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// recommended must not be null; either dimension below it counts as small.
		boolean small = d.width < recommended.width || d.height < recommended.height;
		// Below the minimum no recommended warning shows; with fatal set the minimum warning shows
		// even when warnMinimum is false.
		if (minimum != null && (d.width < minimum.width || d.height < minimum.height)) {
			if (warnMinimum || fatal) {
				warn("Application.SmallScreen", appName, minimum.width + "x" + minimum.height, fatal);
			}
		} else if (small && warnRecommended) {
			warn("Application.SmallScreenRecommended", appName, recommended.width + "x" + recommended.height, false);
		}
		return small;
	}

	/** Warns with message when QuickTime for Java is not installed. */
	public static void checkQTJava(Frame parent, String message) {
		if (!QTMiddleMan.isQTJavaInstalled()) {
			JOptionPane.showMessageDialog(parent, message, APPLICATION_NAME, JOptionPane.WARNING_MESSAGE);
		}
	}

	/** Whether a dotted version such as "10.3.9" is below min. */
	private static boolean olderThan(String version, int[] min) {
		String[] p = version.split("\\.");
		for (int i = 0; i < min.length; i++) {
			// A missing part counts as 0, so "10.4" equals 10.4.0 and is not older; a non-numeric
			// part throws NumberFormatException.
			int v = i < p.length ? Integer.parseInt(p[i]) : 0;
			if (v != min[i]) {
				// The first differing part decides.
				return v < min[i];
			}
		}
		return false;
	}

	/** Shows the text of key with {0} = appName and {1} = what is required; exits when fatal. Returns true. */
	private static boolean warn(String key, String appName, String required, boolean fatal) {
		String msg = MessageFormat.format(Messages.getString(key), new Object[] {appName, required});
		// No dialog can be shown without a display, so the message goes to standard error.
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(msg);
		} else {
			JOptionPane.showMessageDialog(null, msg, appName, JOptionPane.WARNING_MESSAGE);
		}
		if (fatal) {
			// The dialog is modal, so the exit with status 1 comes after the user closes it.
			System.exit(1);
		}
		return true;
	}
}
