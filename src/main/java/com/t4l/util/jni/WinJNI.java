/*
 * Wraps native Windows calls from the WinJNI library for registry access, free disk space and
 * process launching, and builds a CPU description from processor registry values. Every native
 * method depends on the library load in the static initializer having succeeded.
 */
package com.t4l.util.jni;

import java.io.File;

public class WinJNI {

  static {
    // If the library cannot be found, this throws UnsatisfiedLinkError during class
    // initialization.
    System.loadLibrary("WinJNI");
  }

  /**
   * Has no body; calling it triggers the static initializer and so loads the library at a chosen
   * moment.
   */
  public static void init() {
  }

  public native String getRegistry(String root, String path, String value);

  public native boolean putRegistry(String root, String path, String value, String string_value);

  public native boolean keyExists(String root, String path);

  public native String[] getSubkeys(String root, String path);

  public static native long getDiskFreeSpace(String path);

  public static boolean launchProcess(File file, String params) {
    String lpFile = file.getAbsolutePath();
    // The directory comes from the path as given, so a bare name such as new File("a.exe") yields
    // a null directory.
    String lpDirectory = file.getParent();
    return launchProcess(lpFile, lpDirectory, params);
  }

  public static native boolean launchProcess(String lpFile, String lpDirectory, String params);

  public String getCPU() {
    String ret =
        getRegistry("HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "ProcessorNameString");
    ret = null;
    if (ret != null)
      ret = ret.trim();
    else {
      // Parts are joined with spaces and null ones are skipped, e.g. "GenuineIntel", "x86 Family
      // 6" and "2400" give "GenuineIntel x86 Family 6 2400~Mhz"; all null gives "".
      String vi =
          getRegistry("HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "VendorIdentifier");
      String i =
          getRegistry("HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "Identifier");
      String mhz = getRegistry("HKLM", "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "~MHz");
      ret = "";
      if (vi != null) {
        ret += vi;
      }
      if (i != null) {
        ret += " " + i;
      }
      if (mhz != null) {
        ret += " " + mhz + "~Mhz";
      }
    }
    return ret;
  }
}
