/*
 * Static registry facade that picks a backend lazily on first use: the reg-command tool, or a JNI
 * tool loaded by name when reg is unavailable. The four low-level accessors call init first and
 * return null, false or nothing when no backend is set; the application-level helpers also return
 * early off Windows. Helpers build paths under the Tech4Learning software key and the per-user
 * shell folder key, and getCPU assembles a processor description from several values.
 */
package com.t4l.util.win32.registry;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;

public class Registry {

  public static String HKLM = "HKLM";
  public static String HKCU = "HKCU";
  private static final String REGSTR_TOKEN = "REG_SZ";
  private static final String REGDWORD_TOKEN = "REG_DWORD";
  public static String PATH_T4L = "SOFTWARE\\Tech4Learning";
  public static String PATH_SHELLFOLDERS = "Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders";
  public static String VALUE_VERSION = "VERSION";
  public static String VALUE_REGCODE = "REGCODE";
  public static String VALUE_INSTALL_LOC = "INSTALL_LOC";
  public static String VALUE_INSTALL_DATE = "INSTALL_DATE";
  public static String VALUE_PERSONAL = "Personal";
  public static String VALUE_MYVIDEO = "My Video";
  public static String VALUE_MYPICTURES = "My Pictures";
  public static String VALUE_MYVIDEOS = "My Video";
  public static String VALUE_MYMUSIC = "My Music";
  public static String VALUE_LOCALAPPDATA = "Local AppData";
  public static String VALUE_DESKTOP = "Desktop";
  public static String VALUE_APPDATA = "AppData";
  public static String VALUE_RECENT = "Recent";
  /**
   * Null off Windows or when the JNI tool reported itself unavailable; stays the unavailable
   * DefaultRegTool if loading the JNI class threw.
   */
  private static RegTool regtool;
  /**
   * Makes init select a backend only once; it is never reset.
   */
  private static boolean inited = false;

  private static void init() {
    if (inited)
      return;
    if (!OSTricks.usingWindows) { //only good on windows
      inited = true;
      return;
    }
    regtool = new DefaultRegTool();
    if (!regtool.isAvailable()) {
      try {
        // Loaded reflectively, so a missing class shows up as a logged exception here; the
        // unavailable DefaultRegTool then stays in place and its get returns null.
        Class jniClass = Class.forName("com.t4l.util.win32.registry.JNIRegTool");
        regtool = (RegTool) jniClass.newInstance();
        if (regtool != null) {
          if (!regtool.isAvailable()) {
            regtool = null;
          }
        }
      } catch (Exception e) {
        ErrorManager.println(e);
      }
    }
    System.out.println("Registry Tool: " + (regtool == null ? null : regtool.getClass().getName()));
    inited = true;
  }

  public static void dumpCommonValues() {
    if (!OSTricks.usingWindows)
      return;
    System.out.println("Version=" + getAppValue("Twist", VALUE_VERSION));
    System.out.println("Registration=" + getAppValue("Twist", VALUE_REGCODE));
    System.out.println("Install loc=" + getAppValue("Twist", VALUE_INSTALL_LOC));
    System.out.println("Media loc=" + getT4LMediaFolder());
    System.out.println("My Documents=" + getShellFolder(VALUE_PERSONAL));
    System.out.println("Desktop=" + getShellFolder(VALUE_DESKTOP));
    System.out.println("My Video=" + getShellFolder(VALUE_MYVIDEO));
    System.out.println("My Pictures=" + getShellFolder(VALUE_MYPICTURES));
    System.out.println("My Music=" + getShellFolder(VALUE_MYMUSIC));
    System.out.println("Local AppData=" + getShellFolder(VALUE_LOCALAPPDATA));
    System.out.println("AppData=" + getShellFolder(VALUE_APPDATA));
    System.out.println("CPU=" + getCPU());
  }

  public static String get(String root, String path, String value) {
    init();
    if (regtool == null)
      return null;
    try {
      // Backend exceptions are logged and turned into null, so callers cannot tell a missing value
      // from a failed lookup.
      return regtool.get(root, path, value);
    } catch (Exception e1) {
      ErrorManager.println(e1);
    }
    return null;
  }

  public static String[] getSubkeys(String path) {
    init();
    if (regtool == null)
      return null;
    // The root is fixed to HKLM.
    return regtool.getSubkeys(HKLM, path);
  }

  public static void put(String root, String path, String value,
      String string_value) throws Exception {
    init();
    if (regtool == null)
      return;
    // Unlike get, backend exceptions reach the caller.
    regtool.put(root, path, value, string_value);
  }

  public static String getAppValue(String app, String value) {
    if (!OSTricks.usingWindows)
      return null; //only good on windows
    // For app "Twist" this reads key SOFTWARE\Tech4Learning\Twist under HKLM.
    String path = PATH_T4L + "\\" + app;
    return get(HKLM, path, value);
  }

  public static void putAppValue(String app, String value, String string_value) throws Exception {
    if (!OSTricks.usingWindows)
      return; //only good on windows
    String path = PATH_T4L + "\\" + app;
    put(HKLM, path, value, string_value);
  }

  public static String getShellFolder(String value) {
    if (!OSTricks.usingWindows)
      return null; //only good on windows
    return get(HKCU, PATH_SHELLFOLDERS, value);
  }

  public static String getT4LMediaFolder() {
    if (!OSTricks.usingWindows)
      return null;
    // Reads "SHARED" directly on the Tech4Learning key, not under an application subkey.
    return get(HKLM, PATH_T4L, "SHARED");
  }

  public static boolean appExists(String app) {
    if (!OSTricks.usingWindows)
      return false; //only good on windows
    String path = PATH_T4L + "\\" + app;
    return keyExists(HKLM, path);
  }


  public static boolean keyExists(String root, String path) {
    init();
    if (regtool == null)
      return false;
    try {
      // Returns false both for a missing key and for a logged backend exception.
      return regtool.keyExists(root, path);
    } catch (Exception e) {
      ErrorManager.println(e);
    }
    return false;
  }

  //no JNI
  public static String getCPU() {
    
    if (!OSTricks.usingWindows) return null;
    String ret =
        get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "ProcessorNameString");
    ret = null;
    if (ret != null)
      ret = ret.trim();
    else {
      // Parts are joined with spaces and null ones are skipped, so an absent vendor leaves a
      // leading space and all absent gives "".
      String vi =
          get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "VendorIdentifier");
      String i =
          get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "Identifier");
      String mhz = get(HKLM, "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "~MHz");
      ret = "";
      if (vi != null) {
        ret += vi;
      }
      if (i != null) {
        ret += " " + i;
      }
      if (mhz != null) {
        // A hex result such as "0x960" becomes decimal "2400"; if parsing fails, the original text
        // is kept.
        if (mhz.startsWith("0x")) {
          try {
            mhz = Integer.parseInt(mhz.substring(2), 16) + "";
          } catch (Throwable e) {
          }
        }

        ret += " " + mhz + "~Mhz";
      }
    }
    return ret;
  }
}
