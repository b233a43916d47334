package com.t4l;

import com.t4l.util.win32.registry.Registry;

import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/** Facts about the platform the program runs on. */
public class OSTricks {

	private static final String osName = System.getProperty("os.name");
	private static final String osVersion = System.getProperty("os.version");

	/**
	 * Case-insensitive substring tests on os.name.
	 */
	public static boolean usingWindows = osName.toLowerCase().indexOf("windows") != -1;
	public static boolean usingMac = osName.toLowerCase().indexOf("mac") != -1;
	/** Mac OS X 10.2 or earlier. */
	public static boolean usingOSX102 = getOS() == 2;
	/** Mac OS X 10.4. */
	public static boolean usingTiger = getOS() == 4;

	/**
	 * A code for the system: 0 any other system; on a Mac 2 for 10.2 or earlier, 3 for 10.3, 4 for
	 * 10.4 and 5 for anything later; on Windows 6 for 95/98/Me, 7 for NT, 8 for 2000, 9 for XP, 10
	 * for Server 2003 and 11 for Vista and later.
	 */
	public static int getOS() {
		if (usingMac) {
			String[] p = osVersion.split("\\.");
			// A major version above 10 counts as later than 10.4, code 5.
			if (Integer.parseInt(p[0]) > 10) {
				return 5;
			}
			// The minor part is clamped to 2..5, so 10.1 gives 2 and 10.9 gives 5.
			return Math.max(2, Math.min(5, p.length > 1 ? Integer.parseInt(p[1]) : 0));
		}
		if (usingWindows) {
			String[] names = {"95", "98", "Me", "NT", "2000", "XP", "2003"};
			int[] codes = {6, 6, 6, 7, 8, 9, 10};
			for (int i = 0; i < names.length; i++) {
				// Matched on the end of os.name, so "Windows XP" gives 9; a name not listed gives
				// 11.
				if (osName.endsWith(names[i])) {
					return codes[i];
				}
			}
			return 11;
		}
		return 0;
	}

	/** The insets (task bar, menu bar) of the default screen. */
	public static Insets getScreenInsets() {
		return Toolkit.getDefaultToolkit().getScreenInsets(
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
	}

	/** One line describing the hardware, for the session log. */
	public static String hwInfo() {
		// The registry is asked only on Windows; a null or blank answer falls back to os.arch.
		String cpu = usingWindows ? Registry.getCPU() : null;
		if (cpu == null || cpu.trim().length() == 0) {
			cpu = System.getProperty("os.arch");
		}
		Runtime r = Runtime.getRuntime();
		// A memory size Java cannot read shows as -1 MB.
		return cpu.trim() + ", " + r.availableProcessors() + " processor(s), " + (physicalMemory() >> 20)
				+ " MB memory, " + (r.maxMemory() >> 20) + " MB for Java";
	}

	/** The platform name and version sent with bug reports. */
	public static String getOSName() {
		return osName + " " + osVersion;
	}

	/** The computer's memory in bytes, or -1 when Java cannot tell. */
	static long physicalMemory() {
		OperatingSystemMXBean b = ManagementFactory.getOperatingSystemMXBean();
		// Only the com.sun extension of the bean reports total memory; other beans give -1.
		if (b instanceof com.sun.management.OperatingSystemMXBean) {
			return ((com.sun.management.OperatingSystemMXBean) b).getTotalMemorySize();
		}
		return -1;
	}
}
