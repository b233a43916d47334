package com.t4l.io;

import com.t4l.Closet;
import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.resources.Messages;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.swing.MessageDialog;
import com.t4l.util.ExternalResourceBundle;
import com.t4l.util.win32.registry.Registry;
import com.t4l.window.WindowManager;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
	I/O related utility methods live here.

	This class contains utilities for finding files, showing file
	dialogs, reading and writing streams, etc.
 */
public class MiscIO {

  private static boolean ignoreSpecialFolders = false;
  /**
   * Platform flags come from os.name and are fixed at class load.
   */
  public static boolean usingWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;
  public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;
  public static int TIME_THRESHOLD = 7500;
  /**
   * These reflection lookups give null when the Apple classes are absent, which is what the Mac
   * type code checks for.
   */
  private static Class MRJClass = getClass("com.apple.mrj.MRJFileUtils");
  private static Method MRJMethod = getMethod(MRJClass, "getFileType", "java.io.File");
  private static Class appleFileManagerClass = getClass("com.apple.eio.FileManager");
  private static Method appleFileManagerMethod = getMethod(appleFileManagerClass, "getFileType", "java.lang.String");
  public static String openDialogTitle = Messages.getString("IO.DefaultOpenFileDialogTitle");
  public static String saveDialogTitle = Messages.getString("IO.DefaultSaveFileDialogTitle");
  public static String openFolderDialogTitle = Messages.getString("IO.DefaultFolderChooserDialogTitle");
  public static String home = System.getProperty("user.home");
  public static String desktop = null;
  public static String mydocuments = null;
  public static String mypictures = null;
  public static String mymusic = null;
  public static String myrecentdocuments = null;
  private static Hashtable directories;
  private static String windowsShared;
  private static FileDialog defaultDialog;
  private static Hashtable fileDialogTable;

  public static String getLocalizedName(String name) {
    return Messages.getString(name, true);
  }

  static {
    if (usingWindows) {
      // Each folder is read from the registry first. When that returns null, a conventional path
      // under home or My Documents is used.
      mydocuments = Registry.getShellFolder(Registry.VALUE_PERSONAL);
      if (mydocuments == null) {
        mydocuments = home + File.separator + "My Documents";
      }
      desktop = Registry.getShellFolder(Registry.VALUE_DESKTOP);
      if (desktop == null) {
        desktop = home + File.separator + "Desktop";
      }
      mypictures = Registry.getShellFolder(Registry.VALUE_MYPICTURES);
      if (mypictures == null) {
        mypictures = mydocuments + File.separator + "My Pictures";
      }
      mymusic = Registry.getShellFolder(Registry.VALUE_MYMUSIC);
      if (mymusic == null) {
        mymusic = mydocuments + File.separator + "My Music";
      }
      myrecentdocuments = Registry.getShellFolder(Registry.VALUE_RECENT);
      if (myrecentdocuments == null) {
        myrecentdocuments = home + File.separator + "Recent";
      }
      // A special-folder path containing two backslashes in a row (such as a network share path)
      // turns off special-folder handling for the dialogs.
      if (mydocuments.indexOf("\\\\") != -1
          || desktop.indexOf("\\\\") != -1 || mypictures.indexOf("\\\\") != -1
          || mymusic.indexOf("\\\\") != -1
          || myrecentdocuments.indexOf("\\\\") != -1) {
        ErrorManager
            .printOnce("MiscIO is unable to use all functionality of special folders:");
        ErrorManager.printOnce("  My Documents: " + mydocuments);
        ErrorManager.printOnce("  Desktop: " + desktop);
        ErrorManager.printOnce("  My Pictures: " + mypictures);
        ErrorManager.printOnce("  My Music: " + mymusic);
        ErrorManager.printOnce("  My Recent Documents: " + myrecentdocuments);
        ignoreSpecialFolders = true;
      }
    } else {
      mydocuments = home + File.separator + "Documents";
      mypictures = home + File.separator + "Pictures";
      desktop = home + File.separator + "Desktop";
    }

    // Must run after the folder paths are set, because the first default directory is built from
    // mydocuments.
    directories = new Hashtable();
    // Default directories are keyed by dialog title, so a dialog whose title changes loses its
    // remembered folder.
    setDefaultDirectory(saveDialogTitle, new File(mydocuments));
  }

  /**
   * An empty file and its array are used to clear the chooser's selection when no file is given.
   */
  static File nullfile = new File("");
  static File[] nullfiles = {
      nullfile
  };
  private static ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
  static Vector reportedPaths = new Vector();

  public static void println(Map t) {
    if (t == null) {
      System.out
          .println("Could not print this map; the map provided was null.");
      return;
    }
    for (Iterator i = t.keySet().iterator(); i.hasNext();) {
      Object key = i.next();
      System.out.println("\"" + key + "\" (" + key.getClass().getName()
          + ") maps to \"" + t.get(key) + "\" ("
          + t.get(key).getClass().getName() + ")");
    }

  }

  /**
   * Keys are normally dialog title strings. Any earlier entry for the key is replaced.
   */
  public static void setDefaultDirectory(Object key, File value) {
    directories.put(key, value);
  }

  /**
   * Returns null for unknown keys and for values that are not Files.
   */
  public static File getDefaultDirectory(Object key) {
    Object obj = directories.get(key);
    if (obj instanceof File) {
      return (File) obj;
    }
    return null;
  }

  /**
   * Determines the title of the open file dialog.
   */
  public static void setOpenDialogTitle(String s) {
    openDialogTitle = s;
  }

  /**
   * Determines the title of the open folder dialog.
   */
  public static void setOpenFolderDialogTitle(String s) {
    openFolderDialogTitle = s;
  }

  /**
   * Determines the title of the save file dialog.
   */
  public static void setSaveDialogTitle(String s) {
    saveDialogTitle = s;
  }

  /**
   * Makes sure this class and its static values are initialized.
   */
  public static void initialize() {
  }

  /**
   * Reports to the user any required T4L files that were not found by
   * the frame application.
   */
  public static void showMissingFilesDialog(Frame frame, String appName,
      String[] requiredFolders) {
    File file[] = new File[requiredFolders.length];
    int missingCtr = 0;
    int emptyFolders = 0;
    int ctr;
    for (int a = 0; a < file.length; a++) {
      // Errors are not printed here, because the warning dialog reports missing folders.
      file[a] = findFile(requiredFolders[a], (PrintStream) null);
      if (file[a] != null) {
        if (file[a].isDirectory()) {
          ctr = 0;
          File c[] = file[a].listFiles();
          // Only non-hidden entries count, so a folder with nothing but hidden files is reported
          // as empty.
          for (int b = 0; b < c.length; b++) {
            if (!c[b].isHidden()) {
              ctr++;
            }
          }
          if (ctr == 0) {
            emptyFolders++;
          }
        } else {
          file[a] = null;
        }
      }
      if (file[a] == null) {
        missingCtr++;
      }
    }
    if (missingCtr > 0) {
      MessageDialog.showWarningDialog(frame, appName
          + Messages.getString("IO.MissingResourcesError"),
          "missingResources");
    } else if (emptyFolders > 0) {
      MessageDialog.showWarningDialog(frame, appName
          + Messages.getString("IO.EmptyResourcesError"),
          "emptyResources");
    }
  }

  /**
   * Determines the individual lines of a string.
   * <P>
   * For instance, if a text area is represented by the string variable
   * "textAreaText", then calling this method as
   * <CODE>separateLines(textAreaText)</CODE> will return an array of
   * lines on the text area, including empty lines.
   */
  public static String[] separateLines(String original) {
    Vector v = new Vector();
    int t;
    // Every '\n' ends a line, and the text after the last one is always added. Example: "a\nb\n"
    // gives "a", "b" and "".
    while (original.indexOf('\n') != -1) {
      t = original.indexOf('\n');
      v.add(original.substring(0, t));
      original = original.substring(t + 1);
    }
    v.add(original);
    return (String[]) v.toArray(new String[v.size()]);
  }

  private static Class getClass(String which) {
    try {
      return Class.forName(which);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  public static Hashtable readTable(String s) {
    String key;
    String value;
    Hashtable table = new Hashtable();
    int i, end;
    boolean hit;
    // Parses text such as "w=1 h=2" into a table of trimmed keys and values. Each '=' ends a key,
    // and the text up to the next '=' holds this value plus the next key. Worked example: first
    // '=' at index 1, next at 5, so the value starts as "1 h", is cut back to its last whitespace
    // as "1 ", and is stored trimmed as "1". Parsing then resumes at "h=2".
    while (s.indexOf('=') != -1) {
      i = s.indexOf('=');
      end = s.indexOf('=', i + 1);
      if (end == -1) {
        key = s.substring(0, i);
        value = s.substring(i + 1);
        table.put(key.trim(), value.trim());
        s = "";
      } else {
        key = s.substring(0, i);
        value = s.substring(i + 1, end);
        value = value.trim();
        hit = false;
        // Drops trailing non-whitespace characters so the next key's word is removed from this
        // value. A value with no whitespace before the next key shrinks to empty.
        while (!hit && value.length() > 0) {
          if (Character.isWhitespace(value.charAt(value.length() - 1))) {
            hit = true;
          } else {
            value = value.substring(0, value.length() - 1);
          }
        }
        table.put(key.trim(), value.trim());
        // Resumes parsing just after the stored value text, found after this key's '=', so the next
        // key becomes the start of the remaining string.
        s = s.substring(s.indexOf(value, i + 1) + value.length());
      }
    }
    return table;
  }

  private static Method getMethod(Class c, String methodName,
      String parameterClassName) {
    try {
      Class parameters[] = {
          Class.forName(parameterClassName)
      };
      return c.getMethod(methodName, parameters);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Converts an array of bytes, which represents an array of integers,
   * into an actual integer array.
   */
  public static int[] convertArrays(byte[] array1, int[] array2) {
    if (array2.length < array1.length / 4) {
      throw new RuntimeException(
          "Illegal bounds in attempted byte-to-int conversion.");
    }
    // Loops over array2.length, so array1 must hold at least 4 * array2.length bytes.
    for (int a = 0; a < array2.length; a++) {
      // Big-endian packing, most significant byte first. Example: bytes 0, 0, 1, 2 give 258.
      array2[a] = ((array1[a * 4 + 0] & 0x000000FF) << 24)
          + ((array1[a * 4 + 1] & 0x000000FF) << 16)
          + ((array1[a * 4 + 2] & 0x000000FF) << 8)
          + ((array1[a * 4 + 3] & 0x000000FF) << 0);
    }
    return array2;
  }

  /**
   * Writes an array of ints to the stream as raw bytes.
   */
  public static void writeIntArrayAsBytes(int[] array, OutputStream out)
      throws IOException {
    int length = array.length;
    byte[] b = Closet.getByteArray(4096);
    // Writes at most b.length / 4 ints per pass, because each int takes four bytes. Example: a
    // 4096-byte buffer and 2500 ints give passes of 1024, 1024 and 452.
    for (int ctr = 0, a, i, chunk; ctr < length; ctr += chunk) {
      chunk = Math.min(b.length / 4, length - ctr);
      for (a = 0; a < chunk; a++) {
        i = array[a + ctr];
        int z = 4 * a;
        b[z + 0] = (byte) ((i >> 24) & 0x000000FF);
        b[z + 1] = (byte) ((i >> 16) & 0x000000FF);
        b[z + 2] = (byte) ((i >> 8) & 0x000000FF);
        b[z + 3] = (byte) ((i) & 0x000000FF);
      }
      out.write(b, 0, chunk * 4);
    }
    // The scratch array goes back to the Closet pool once writing is done.
    Closet.putByteArray(b, 30000L);
  }

  /**
   * Converts an array of integers to an array of bytes; the
   * appropriate number of bytes is determined by
   * <CODE>array2.length</CODE>.
   */
  public static byte[] convertArrays(int[] array1, byte[] array2) {
    if (array2.length < array1.length * 4) {
      throw new RuntimeException(
          "Illegal bounds in attempted int-to-byte conversion.");
    }
    // Loops over array2.length in steps of 4, so array2 should be a multiple of four bytes long
    // and at most four times array1's length.
    for (int a = 0, i; a < array2.length; a += 4) {
      i = array1[a / 4];
      array2[a] = (byte) ((i >> 24) & 0x000000FF);
      array2[a + 1] = (byte) ((i >> 16) & 0x000000FF);
      array2[a + 2] = (byte) ((i >> 8) & 0x000000FF);
      array2[a + 3] = (byte) ((i) & 0x000000FF);
    }
    return array2;
  }

  /**
   * Reads byte data off a file until there is no more data to be read
   * in from the input stream; an array of integers is returned with a
   * length of zero or more, depending on the amount of data read in.
   */
  public static int[] read(InputStream in, byte array[], int offset)
      throws IOException {
    if (array == null || array.length == 0) {
      array = new byte[500];
    }
    int t = 1;
    byte test[] = new byte[1];
    // Keeps reading until end of stream. When the buffer is exactly full, one extra byte is probed
    // first, so the buffer only doubles (for example 500 to 1000) when more data really exists.
    while (t != -1) {
      t = in.read(array, offset, array.length - offset);
      if (t != -1) {
        offset += t;
        if (offset == array.length) {
          t = in.read(test, 0, 1);
          if (t != -1) {
            byte grown[] = new byte[array.length * 2];
            System.arraycopy(array, 0, grown, 0, offset);
            array = grown;
            array[offset] = test[0];
            offset++;
          }
        }
      }
    }
    // Only whole four-byte groups become ints, so one to three trailing bytes are dropped.
    // Example: 10 bytes read gives 2 ints.
    int newArray[] = new int[offset / 4];
    for (int a = 0; a < newArray.length; a++) {
      newArray[a] = ((array[a * 4 + 0] & 0x000000FF) << 24)
          + ((array[a * 4 + 1] & 0x000000FF) << 16)
          + ((array[a * 4 + 2] & 0x000000FF) << 8)
          + ((array[a * 4 + 3] & 0x000000FF) << 0);
    }
    return newArray;
  }

  /**
   * Returns the type of the specified file.
   * <P>
   * Only works on Macs, where it reports the resource fork's four
   * letter file type. On other platforms this returns null.
   *
   * @see #getFileType
   */
  public static String getLiteralMacFileType(File file) {
    // Returns null off the Mac or for missing files, and "" for directories. getFileType treats
    // both as "no type".
    if (!usingMac) {
      return null;
    }
    if (file == null) {
      return null;
    }
    if (!file.exists()) {
      return null;
    } else if (file.isDirectory()) {
      return "";
    }
    if (usingMac) {
      try {
        // com.apple.eio.FileManager is tried before the older MRJFileUtils. When neither class
        // loaded, the result is "".
        if (appleFileManagerMethod != null) {
          Object array[] = {
              file.getAbsolutePath()
          };
          // The file type comes back as an int with four characters packed big-endian, and it is
          // turned back into a four-byte string.
          Integer i = (Integer) appleFileManagerMethod.invoke(null, array);
          int t = i.intValue();
          byte b[] = new byte[4];
          b[0] = (byte) ((t >> 24) & 0x000000FF);
          b[1] = (byte) ((t >> 16) & 0x000000FF);
          b[2] = (byte) ((t >> 8) & 0x000000FF);
          b[3] = (byte) ((t >> 0) & 0x000000FF);
          String type = new String(b);
          return type;
        } else if (MRJMethod != null) {
          Object array[] = {
              file
          };
          Object obj = MRJMethod.invoke(null, array);
          String type = obj.toString();
          return type;
        } else {
          return "";
        }
      } catch (Throwable e) {
        ErrorManager.printOnce(e);
      }
    }
    return "";
  }

  /**
   * When a T4L file is missing, you may want to try using this method
   * to let the user find the missing file.
   */
  public static File letUserLocateFile(Frame dialogHost, String fileName) {
    File file = openFileDialog(
        null,
        dialogHost,
        null,
        Messages.getString("IO.UseLocateFileMessage")
            + fileName + "\"");
    return file;
  }

  /**
   * Finds a file or folder by searching for it, if it is not found in
   * an absolute path.
   *
   * @param name file name
   * @param out  the output stream for any error messages to be written to, or
   *             null to print no error messages
   * @return the File if it exists, or null if it does not exist.
   * @see #findFile(String, PrintStream, boolean)
   */
  public static File findFile(String name, PrintStream out) {
    return findFile(name, out, true);
  }

  /**
   * Finds a file or folder by searching for it, if it is not found in
   * a relative path.
   * <P>
   * Use this method for locating files that lie outside of a jar,
   * perhaps datafiles like image maps and others.
   *
   * @param name        file name
   * @param out         the output stream for any error messages to be written to, or
   *                    null to print no error messages
   * @param useJavaPath whether the entries of the class path are searched too
   * @return the File if it exists, or null if it does not exist.
   */
  public static File findFile(String name, PrintStream out,
      boolean useJavaPath) {
    String path = "";
    if (useJavaPath) {
      path = System.getProperty("java.class.path");
    }

    File file;
    Vector paths = new Vector();

    // Search order: the shared media folder first, then each class-path entry in turn. The first
    // match wins.
    if (usingMac) {
      paths.add("/Library/Application Support/Tech4Learning/Shared/");
    } else {
      // The shared Windows folder is looked up once through reflection and cached. Any failure
      // simply leaves it out of the search.
      try {
        if (windowsShared == null) {
          Class c = Class.forName("com.t4l.util.win32.registry.Registry");
          Method m = c.getMethod("getT4LMediaFolder");
          windowsShared = (String) m.invoke(null);
        }
        paths.add(windowsShared + File.separator);
      } catch (Throwable e) {
      }
    }

    String s;
    // Splits the class path on the platform path separator. A trailing entry without a separator
    // is added after the loop.
    while (path.indexOf(File.pathSeparator) != -1) {
      s = path.substring(0, path.indexOf(File.pathSeparator));
      paths.add(s);
      path = path.substring(s.length() + File.pathSeparator.length());
    }
    if (path.length() > 0) {
      paths.add(path);
    }

    for (int a = 0; a < paths.size(); a++) {
      file = findFile(name, (String) paths.get(a));
      if (file != null) {
        return file;
      }
    }
    if (out != null) {
      out.println("The file/folder named \"" + name
          + "\" was not found in any of the following directories, "
          + "or their ancestors:");
      for (int a = 0; a < paths.size(); a++) {
        out.println("\t" + paths.get(a));
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Locates a file in the same directory or a parent directory at the
   * location denoted by the <code>path</code> argument. Return value
   * may be null.
   * @param path The starting directory in which to look for the file <code>name</code>
   */
  private static File findFile(String name, String path) {
    File file;
    // Drops the last path component, so a jar or file entry is searched from its folder. Each
    // parent folder above it is then tried in turn.
    if (path == null || path.indexOf(File.separator) == -1) {
      path = "";
      file = new File(name);
    } else {
      path = path.substring(0, path.lastIndexOf(File.separator));
      file = new File(path + File.separator + name);
    }
    if (file.exists()) {
      return file;
    }
    path = file.getParent();
    if (path == null) {
      path = "";
    }
    // Walks up one directory at a time until the name exists or no separator is left.
    while (true) {
      if (file == null || file.exists()) {
        break;
      }
      if (path.indexOf(File.separator) != -1) {
        path = path.substring(0, path.lastIndexOf(File.separator));
        file = new File(path + File.separator + name);
      } else {
        file = null;
        break;
      }
    }
    if (file == null) {
      return null;
    } else if (!file.exists()) {
      return null;
    } else {
      return file;
    }
  }

  /**
   * Extracts file suffix from URL.
   */
  public static String getFileType(URL url, boolean forceLowerCase) {
    String suffix = getSuffix(url.getFile(), false, 5);
    if (forceLowerCase) {
      return suffix.toLowerCase();
    } else {
      return suffix;
    }
  }

  /**
   * Returns the suffix of the specified file, or "" if no suffix can
   * be determined.
   * <P>
   * A "suffix" is everything after the last dot, if it is no longer
   * than 5 characters.
   */
  public static String getSuffix(File file) {
    return getSuffix(file.getName(), false, 5);
  }

  /**
   * Returns the suffix of the given file name.
   *
   * @param name is e.g. sun5.tar.gz or sun5.ta1
   * @return the suffix after the last dot, case sensitive, or
   *         an empty string if there is none or it is longer than 5 characters.
   * @see #getSuffix(File)
   */
  public static String getSuffix(String name) {
    return getSuffix(name, false, 5);
  }

  /**
   * Returns the suffix of the specified filename, or "" if no suffix
   * can be determined.
   * <P>
   * A "suffix" is everything after the last dot, if it is no longer
   * than 5 characters.
   *
   * @param forceLowerCase if true, forces extensions to be lowercase.
   * @see #getSuffix(File)
   */
  public static String getSuffix(String name, boolean forceLowerCase) {
    return getSuffix(name, forceLowerCase, 5);
  }

  /**
   * Returns a file's name, with the suffix at the end removed.
   *
   * @param file must have a default name, returned by
   *             {@link File#getName() file.getName()}, and must contain no
   *             path information, only the default name.
   * @see #getFileNameWithoutSuffix(String)
   */
  public static String getFileNameWithoutSuffix(File file) {
    return getFileNameWithoutSuffix(file.getName());
  }

  /**
   * Returns a file's name, with the suffix at the end removed.
   *
   * @param fileName must contain no path information, only the default name.
   * @see #getFileNameWithoutSuffix(File)
   */
  public static String getFileNameWithoutSuffix(String fileName) {
    String suffix = getSuffix(fileName, false);
    if (suffix == null || suffix.length() == 0) {
      // ".snippet" has seven characters, more than getSuffix accepts, so it is stripped here
      // separately. Example: "a.snippet" gives "a".
      if (fileName.indexOf(".snippet") != -1) {
        return fileName.substring(0, fileName.lastIndexOf(".snippet"));
      } else {
        return fileName;
      }
    } else {
      // Cuts at the last occurrence of the suffix and also drops the dot before it. Example:
      // "a.b.gif" gives "a.b".
      int index = fileName.lastIndexOf(suffix);
      return fileName.substring(0, index - 1);
    }
  }

  /**
   * Returns a file's name, localized if the file has a localized name.
   * This method looks for that name in an <code>index.properties</code> file in the same directory.
   * <br>For example, a folder might contain:
   * <pre>
   apple.txt
   apple.jpg
   pear.txt
   pear.jpg
   index.properties
   </pre>
   * The index.properties file would look like this:
   * <pre>
   apple.txt=AppleText
   apple.jpg=ApplePicture
   </pre>
   * In that case, this method will return "AppleText" for the apple.txt file
   * and "ApplePicture" for the apple.jpg file. For the pear files, this method will
   * return "pear.txt" and "pear.jpg" respectively.
   */
  public static String getLocalizedFilename(File file) {
    File test = new File(file.getParentFile(), "index.properties");
    if (test.exists() && test.canRead()) {
      try {
        ResourceBundle rb = ExternalResourceBundle.getBundle(test);
        // A key missing from index.properties throws, and the catch below falls back to the plain
        // file name.
        String localized = rb.getString(file.getName());
        if (localized != null) {
          return localized;
        }
      } catch (Exception ex) {
      }
    }
    return file.getName();
  }

  /**
   * This extracts the suffix on the end of a file, if any.
   * <P>
   * Example: <code>getSuffix("hat.gif") == "gif"</code>
   * <P>
   * Example: <code>getSuffix("hat") == ""</code> (empty String)
   * <P>
   * Example: <code>getSuffix("hat.abcdef") == ""</code> (empty
   * String)
   *
   * @param name filename or file path
   * @return the file suffix if there is one, or an empty
   *         string if there is none.
   */
  public static String getSuffix(String name, boolean forceLowerCase,
      int charCountLimit) {
    // A dot at index 0 is not a suffix. Examples: ".profile" gives "", "hat.abcdef" gives "" with
    // the limit of 5, and "x.GIF" gives "gif" when forced to lower case.
    String ext = "";
    int i = name.lastIndexOf(".");
    if (i == -1) {
      return "";
    }

    // a name starting with its only dot has no suffix
    if (i == 0) {
      ext = "";
    } else {
      ext = name.substring(i + 1);

      if (ext.length() <= charCountLimit) {
        if (forceLowerCase) {
          return (ext.toLowerCase());
        } else {
          return (ext);
        }
      } else {
        return "";
      }
    }
    return ext;
  }

  /**
   * Writes a file, using the class java.io.FileWriter in conjunction
   * with java.io.BufferedWriter.
   */
  public static void writeFile(File f, String data) throws Exception {
    BufferedWriter bw = new BufferedWriter(new FileWriter(f));
    bw.write(data.toString());
    bw.close();
  }

  /**
   * Reads a file, using the class java.io.FileReader in conjunction
   * with java.io.BufferedReader.
   */
  public static StringBuffer readFile(File f) throws IOException {
    BufferedReader br = new BufferedReader(new FileReader(f));
    int i = br.read();
    // The file length in bytes is only the starting capacity of the buffer. Characters are decoded
    // with the platform default charset.
    StringBuffer b = new StringBuffer((int) f.length());
    while (i != -1) {
      b.append((char) i);
      i = br.read();
    }
    br.close();
    return b;
  }

  /**
   * Reads the contents of a URL, using java.io.InputStreamReader in
   * conjunction with java.io.BufferedReader.
   */
  public static StringBuffer readFile(URL url) throws IOException {
    BufferedReader br = new BufferedReader(new InputStreamReader(
        url.openStream()));
    int i = br.read();
    StringBuffer b = new StringBuffer();
    while (i != -1) {
      b.append((char) i);
      i = br.read();
    }
    br.close();
    return b;
  }

  /**
   * Returns the number of lines in this string.
   */
  static public int getLineCount(String s) {
    int sum = 0;
    int ptr = 0;
    // Counts '\n' characters only. Examples: "a" gives 0, "a\nb" gives 1.
    while (s.indexOf('\n', ptr) != -1) {
      sum++;
      ptr = s.indexOf('\n', ptr) + 1;
    }
    return sum;
  }

  /**
   * Returns a file dialog used for opening, saving, etc.
   */
  public static FileDialog getFileDialog(Frame host, int mode, String title) {
    // One FileDialog is cached per host frame and reused. Every call with a null host shares a
    // single dialog built on a hidden frame.
    if (fileDialogTable == null) {
      fileDialogTable = new Hashtable();
    }
    FileDialog dialog = null;
    if (host != null) {
      dialog = (FileDialog) fileDialogTable.get(host);
    }
    if (dialog == null) {
      if (host == null) {
        if (defaultDialog == null) {
          defaultDialog = new FileDialog(new Frame());
        }
        dialog = defaultDialog;
      } else {
        dialog = new FileDialog(host);
        fileDialogTable.put(host, dialog);
      }
    }
    dialog.setMode(mode);
    dialog.setTitle(title);
    return dialog;
  }

  /**
   * Opens a new dialog window, letting the user choose the file he or
   * she would like for this program to open.
   */
  public static File openFileDialog(File f, Frame host,
      FilenameFilter filter, String description) {
    return openFileDialog(f, host, filter, openDialogTitle, description);
  }

  /**
   * Opens a new dialog window, letting the user choose the file he or
   * she would like for this program to open.
   * <P>
   * On Windows, if the chosen file fails the filter test, the user is
   * asked whether to choose again.
   */
  public static File openFileDialog(File f, Frame host,
      FilenameFilter filter, String title, String description) {
    // The remembered start directory is keyed by the current open-dialog title, which the title
    // argument changes just below.
    File defaultDirectory = getDefaultDirectory(openDialogTitle);
    if (defaultDirectory == null) {
      defaultDirectory = new File(mydocuments);
    }
    if (title != null) {
      // A non-null title replaces the global open-dialog title, so it also becomes the key for the
      // remembered directory.
      setOpenDialogTitle(title);
    }
    if (usingWindows) {
      int response;
      JFileChooser openDialog = getFileChooser();
      openDialog.updateUI();
      openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      openDialog.setDialogTitle(openDialogTitle);
      if (!ignoreSpecialFolders && defaultDirectory != null) {
        openDialog.setCurrentDirectory(getDefaultDirectory(openDialogTitle));
      }
      openDialog.setAccessory(new JFileChooserImagePreview(openDialog));
      // The chooser is narrowed by half the preview width while the preview accessory is shown.
      // The original size is restored after the dialog closes.
      Dimension d = (Dimension) openDialog.getSize().clone();
      openDialog.setSize(new Dimension(d.width
          - JFileChooserImagePreview.width / 2,
          d.height));
      openDialog.setDialogTitle(title);
      openDialog.rescanCurrentDirectory();
      openDialog.resetChoosableFileFilters();
      if (filter == null) {
        openDialog.setFileFilter(openDialog.getAcceptAllFileFilter());
      } else {
        // A plain FilenameFilter is wrapped so the Swing chooser can use it. The wrapper also
        // stays the filter that checks the chosen file below.
        if (!(filter instanceof FileFilter)) {
          filter = new SimpleFileFilter(filter, description);
        }
        javax.swing.filechooser.FileFilter filefilter = (FileFilter) filter;
        openDialog.setFileFilter(filefilter);
      }
      if (f != null && f.getParent() != null) {
        openDialog.setCurrentDirectory(f.getParentFile());
      }
      if (f == null) {
        openDialog.setSelectedFile(nullfile);
        openDialog.setSelectedFiles(nullfiles);
      } else {
        openDialog.setSelectedFile(f);
      }

      response = openDialog.showOpenDialog(host);
      openDialog.setAccessory(null);
      openDialog.setSize(new Dimension(d.width, d.height));
      if (openDialog.getSelectedFile() == null
          || response == JFileChooser.CANCEL_OPTION) {
        return null;
      } else {
        File file = openDialog.getSelectedFile();
        System.out.println(filter + " " + file);
        // A chosen file that fails the filter is not returned. If the user answers 1 to the
        // question, the dialog opens again recursively.
        if (filter != null
            && !filter.accept(file.getParentFile(), file.getName())) {
          int i = MessageDialog
              .showQuestionDialog(
                  host,
                  Messages.getString("IO.UnsupportedFileError1")
                      + file.getName()
                      + Messages
                      .getString("IO.UnsupportedFileError2"),
                  2);
          if (i == 1) {
            return openFileDialog(f, host, filter, title,
                description);
          }
        } else {
          setDefaultDirectory(openDialogTitle, file.getParentFile());
          return file;
        }
      }
      return null;
    } else {
      FileDialog openDialog = getFileDialog(host, FileDialog.LOAD, title);
      openDialog.setFilenameFilter(filter);
      openDialog.setDirectory(defaultDirectory.getAbsolutePath());
      if (f != null && f.getParent() != null) {
        openDialog.setDirectory(f.getParent());
      }
      if (f != null) {
        openDialog.setFile(f.getName());
      }
      openDialog.setMode(FileDialog.LOAD);
      openDialog.pack();
      WindowManager.centerWindow(openDialog);
      openDialog.show();
      // On OS X 10.2 this polls in 50 ms steps until 500 ms have passed after the dialog returns.
      if (OSTricks.usingOSX102) {
        // on OS X 10.2, wait half a second after the dialog returns
        long time = System.currentTimeMillis();
        while (System.currentTimeMillis() - time < 500) {
          try {
            Thread.sleep(50);
          } catch (Exception e) {
            Thread.yield();
          }
        }
      }
      if (openDialog.getFile() == null) {
        return null;
      } else {
        // getDirectory is expected to end with a separator, because the file name is simply
        // appended to it.
        File file = new File(openDialog.getDirectory() + openDialog.getFile());
        setDefaultDirectory(openDialogTitle, file.getParentFile());
        return file;
      }
    }
  }

  /**
   * Opens a new dialog window, letting the user choose a folder he or
   * she would like for this program to open.
   */
  public static File openFolderDialog(File f, Frame host, String title) {
    if (title != null) {
      setOpenFolderDialogTitle(title);
    }
    JFileChooser openDialog = getFileChooser();
    if (usingWindows) {
      openDialog.updateUI();
    }
    openDialog.setDialogTitle(openFolderDialogTitle);
    if (getDefaultDirectory(openFolderDialogTitle) != null) {
      openDialog.setCurrentDirectory(getDefaultDirectory(openFolderDialogTitle));
    }
    openDialog.rescanCurrentDirectory();
    openDialog.resetChoosableFileFilters();
    openDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (f != null && f.getParent() != null) {
      openDialog.setCurrentDirectory(new File(f.getParent()));
    }
    if (f == null) {
      openDialog.setSelectedFile(nullfile);
      openDialog.setSelectedFiles(nullfiles);
    } else {
      openDialog.setSelectedFile(f);
    }

    int response = JFileChooser.CANCEL_OPTION;
    try {
      response = openDialog.showOpenDialog(host);
    } catch (Exception e) {
    }
    if (openDialog.getSelectedFile() == null
        || response == JFileChooser.CANCEL_OPTION) {
      return null;
    } else {
      File file = openDialog.getSelectedFile();
      if (file == null) {
        openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
        return null;
      }
      File parent = file.getParentFile();
      if (parent == null) {
        parent = file;
      }
      // The shared chooser is put back into file mode so later file dialogs are not left in
      // directory mode.
      openDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
      setDefaultDirectory(openFolderDialogTitle, parent);
      return file;
    }
  }

  /**
   * Downloads a URL into the destination file and returns that file.
   * <P>
   * If the destination is null, a temp file named after the URL, with
   * the URL's suffix, is created and used.
   */
  public static File downloadURL(URL url, File destination,
      FeedbackMonitor monitor) throws Exception {
    int approxSize = 0;
    if (destination == null) {
      String s = url.toString();
      String suffix = "";
      String root = "";
      // When the last dot sits more than five characters from the end, everything from that dot on
      // is split off before the name root is taken from the text after the last '/'.
      if (s.length() > 5 && s.lastIndexOf(".") != -1 && s.lastIndexOf(".") < s.length() - 5) {
        suffix = s.substring(s.lastIndexOf("."));
        s = s.substring(0, s.length() - suffix.length());
      }
      if (s.indexOf("/") != -1) {
        root = s.substring(s.lastIndexOf("/") + 1);
      } else {
        root = s;
      }
      String f = url.getFile();
      root = getFileNameWithoutSuffix(root);
      // The suffix finally used comes from the URL's file part, not from the split above.
      suffix = getSuffix(f);
      // '%' is removed from the root, so encoded characters do not put percent signs into the temp
      // file name.
      root = replaceText(root, "%", "");
      destination = FileManager.createTempFile(null, root, suffix, true);
    }
    destination.createNewFile();
    FileOutputStream out = new FileOutputStream(destination);
    InputStream in = null;
    try {
      URLConnection c = url.openConnection();
      // The content length may be -1 when unknown, and then the monitor shows an indeterminate
      // bar.
      approxSize = c.getContentLength();
      in = c.getInputStream();
      readInputStream(out, in, monitor, approxSize);
    } catch (Exception e) {
      try {
        in.close();
      } catch (Exception ignored) {
      }
      try {
        out.close();
      } catch (Exception ignored) {
      }
      throw e;
    }
    try {
      in.close();
    } catch (Exception e) {
    }
    try {
      out.close();
    } catch (Exception e) {
    }
    return destination;
  }

  /**
   * Reads the given input stream and returns its contents.
   */
  public static byte[] readInputStream(InputStream is,
      FeedbackMonitor monitor, int approxSize) throws IOException {
    // synchronized because a shared static output stream is used
    byte array[] = null;
    // The shared buffer is reset and copied while the lock is held, so two callers cannot mix
    // their data.
    synchronized (os) {
      os.reset();
      readInputStream(os, is, monitor, approxSize);
      array = os.toByteArray();
    }
    return array;
  }

  /**
   * This will download a file given a URL and return the result.
   */
  public static byte[] download(URL url, FeedbackMonitor monitor) {
    URLConnection c = null;
    InputStream in = null;
    try {
      c = url.openConnection();
      int size = c.getContentLength();
      in = c.getInputStream();
      byte block[] = new byte[4096];
      byte b[];
      int t = 1;
      // A negative length means the server sent none, so the data is collected into a growing
      // stream instead of a fixed array.
      if (size < 0) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (monitor != null) {
          monitor.setIndeterminate(true);
        }
        while (t > 0) {
          t = in.read(block, 0, block.length);
          if (t > 0) {
            out.write(block, 0, t);
          }
        }
        return out.toByteArray();
      } else {
        int destOffset = 0;
        // With a known length the array is sized exactly. Reads are copied into it in order,
        // assuming the stream does not send more than announced.
        b = new byte[size];
        if (monitor != null) {
          monitor.setProgress(0);
          monitor.setMaximum(b.length);
        }
        while (t > 0) {
          if (monitor != null) {
            monitor.setProgress(destOffset);
          }
          t = in.read(block, 0, block.length);
          if (t > 0) {
            System.arraycopy(block, 0, b, destOffset, t);
            destOffset += t;
          }
        }
        return b;
      }
    } catch (Exception e) {
      // Runtime exceptions pass through unchanged. Checked ones are logged and rethrown as a
      // RuntimeException.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      } else {
        ErrorManager.println(e);
        throw new RuntimeException("An IO error occurred.");
      }
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
        }
      }
      if (monitor != null) {
        monitor.finish();
      }
    }
  }

  /**
   * Copies the input stream to the output stream.
   * <P>
   * The monitor gets a determinate progress bar if approxSize is
   * greater than zero. The copy is aborted if no data arrives within
   * <code>TIME_THRESHOLD</code> milliseconds; a read or write error closes
   * both streams and is thrown.
   */
  public static void readInputStream(OutputStream out, InputStream is,
      FeedbackMonitor monitor, long approxSize) throws IOException {
    try {
      byte[] buffer = new byte[1024];
      int t = 0;
      long sum = 0;

      long startTime = System.currentTimeMillis();
      if (monitor != null) {
        monitor.setNote(Messages.getString("IO.DownloadingFileMessage"));
      }

      // The timeout measures the time since the last chunk of data, not the total copy time,
      // because startTime is reset after every successful read. A slow but steady stream is never
      // aborted.
      while (t != -1) {
        if ((System.currentTimeMillis() - startTime) > TIME_THRESHOLD) {
          System.err.println("MiscIO: A file took over "
              + (System.currentTimeMillis() - startTime) + " ms to load.  "
              + "I was told to stop waiting at " + TIME_THRESHOLD + " ms.  "
              + "Download aborted.");
          if (out != null) {
            out.close();
          }
          if (is != null) {
            is.close();
          }
          if (monitor != null) {
            monitor.cancel();
          }
          return;
        }
        t = is.read(buffer);
        if (t != -1) {
          out.write(buffer, 0, t);
          startTime = System.currentTimeMillis();
          sum += t;
        }
        if (monitor != null) {
          if (approxSize > 0) {
            monitor.setIndeterminate(false);
            // Shows whole kilobytes read against the size rounded up. Example: sum 2048 and
            // approxSize 3000 show "2 / 3 KB" and set progress to 68.
            monitor
                .getProgressBar()
                .setString(
                    sum
                        / 1024
                        + " / "
                        + (approxSize + 1023)
                        / 1024 + " KB");
            monitor.setProgress((int) (sum * 100 / approxSize));
          } else {
            monitor.setIndeterminate(true);
          }
          // A monitor that is done or cancelled stops the copy by throwing. The catch below closes
          // both streams and returns normally, so callers see no exception for a cancel; a read or
          // write error is passed on after the streams are closed.
          if (monitor.isDone()) {
            throw new UserCancelledException();
          } else if (monitor.isCancelled()) {
            throw new UserCancelledException();
          }
        }
      }
      if (monitor != null) {
        monitor.finish();
      }
    } catch (Exception e) {
      if (is != null) {
        is.close();
      }
      if (out != null) {
        out.close();
      }
      if (e instanceof IOException) {
        throw (IOException) e;
      }
    }
  }

  /**
   * Writes the input stream into the destination file, or into a new
   * temp file with the given suffix if the destination is null.
   * <P>
   * If 'size' is greater than zero, at most 'size' bytes are read.
   */
  public static File readFileFromInputStream(File dest, InputStream in,
      long size, String suffix) throws IOException {
    if (dest == null) {
      dest = FileManager.createTempFile(null, "temp", suffix, true);
    }
    byte buffer[] = new byte[4096];
    // A size of zero or less means read to end of stream. Otherwise reads are capped. Example:
    // size 5000 reads 4096 and then 904, and then stops.
    boolean ignoreSize = size <= 0;
    dest.createNewFile();
    FileOutputStream out = new FileOutputStream(dest);
    int k = 1;
    while (k != -1) {
      if (ignoreSize) {
        k = in.read(buffer, 0, buffer.length);
      } else {
        k = in.read(buffer, 0, (int) Math.min(size, buffer.length));
      }
      if (k != -1) {
        out.write(buffer, 0, k);
        size -= k;
      }
      if (size == 0 && !ignoreSize) {
        k = -1;
      }
    }
    out.close();
    return dest;
  }

  /**
   * Writes a file, using the <code>FileOutputStream</code> in
   * conjunction with <code>FileInputStream</code>.
   */
  public static void writeFileToOutputStream(File file, OutputStream out)
      throws IOException {
    if (file == null) {
      throw new IllegalArgumentException(Messages.getString("IO.CopyNullFileError"));
    }
    if (file.length() == 0) {
      System.err
          .println("MiscIO: Attempt to write an empty file to an output stream...");
    }
    FileInputStream in = null;
    IOException error = null;
    if (!(out instanceof FileOutputStream)) {
      try {
        in = new FileInputStream(file);
        long size = file.length();
        long ctr = 0;
        byte buffer[] = new byte[1024];
        int t = 1;
        int zeroCtr = 0;
        while (t != -1) {
          t = in.read(buffer);
          if (t > 0) {
            out.write(buffer, 0, t);
            ctr += t;
          } else if (t == 0) {
            zeroCtr++;
            if (zeroCtr > 200) {
              System.err.println("MiscIO: writeFileToOuputStream: ctr: "
                  + ctr + " size: " + size + " zeroCtr: "
                  + zeroCtr + " ... ");
              Thread.dumpStack();
              if (ctr == size) {
                return;
              }
            }
          }
        }
      } catch (IOException e) {
        error = e;
      }
    } else {
      // file to file: transfer directly between the channels
      FileChannel source = null;
      FileChannel destination = null;
      try {
        in = new FileInputStream(file);
        source = in.getChannel();
        destination = ((FileOutputStream) out).getChannel();
        // When both sides are files, the copy goes channel to channel starting at position 0 of
        // the destination. Both channels are closed here, which also closes the caller's output
        // stream.
        destination.transferFrom(source, 0, source.size());
      } catch (IOException e) {
        error = e;
      } finally {
        if (source != null) {
          source.close();
        }
        if (destination != null) {
          destination.close();
        }
      }
    }
    if (in != null) {
      in.close();
    }
    if (error != null) {
      throw error;
    }
  }

  /**
   * On a Mac, moves a file to the
   * <code>System.getProperty("user.home") + "/.Trash"</code> folder,
   * adding a number to its name if needed.
   * <P>
   * If that is not possible, or on other platforms, the file is
   * deleted with <code>File.delete()</code>.
   *
   * @param file the file to be deleted
   */
  public static void deleteFile(File file) throws IOException {
    if (usingMac) {
      try {
        String s = System.getProperty("user.home") + "/.Trash";
        // Name clashes in the Trash get " 2", " 3" and so on appended after the full name.
        // Example: "a.txt" becomes "a.txt 2".
        File d = new File(s + "/" + file.getName());
        int ctr = 2;
        while (d.exists()) {
          d = new File(s + "/" + file.getName() + " " + ctr);
          ctr++;
        }
        if (!file.renameTo(d)) {
          throw new Exception(
              Messages.getString("IO.TrashFileError1")
                  + file.getName()
                  + Messages.getString("IO.TrashFileError2"));
        }
        return;
      } catch (Throwable e) {
      }
    }
    file.delete();
  }

  /**
   * Converts an array of integers to bytes, then writes it to the
   * <code>os.</code>
   */
  public static void write(OutputStream os, int array[]) throws IOException {
    byte b[] = new byte[array.length * 4];
    for (int a = 0; a < array.length; a++) {
      b[a * 4] = (byte) ((array[a] >> 24) & 0x000000FF);
      b[a * 4 + 1] = (byte) ((array[a] >> 16) & 0x000000FF);
      b[a * 4 + 2] = (byte) ((array[a] >> 8) & 0x000000FF);
      b[a * 4 + 3] = (byte) ((array[a] >> 0) & 0x000000FF);
    }
    os.write(b);
  }

  /**
   * Does not run anything; always returns true.
   */
  public static boolean runJavaExecutable(String executableName, String[] args) {
    Process process = null;
    return true;
  }

  static JFileChooser myFileChooser;

  /**
   * One chooser is created lazily and then shared by every open, save and folder dialog. Each
   * dialog method resets the selection mode and filters it needs.
   */
  public static JFileChooser getFileChooser() {
    if (myFileChooser != null) {
      return myFileChooser;
    }
    final JFileChooser c[] = new JFileChooser[1];
    Runnable r = new Runnable() {
      public void run() {
        c[0] = new JFileChooser();

        boolean usingWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;
        if (usingWindows) {
          // Listener added only on Windows. It receives this Runnable together with the holder
          // array.
          c[0].addPropertyChangeListener(new JFileChooserPropertyListener(this, c));
        }
      }
    };

    // The chooser is always built on the event dispatch thread. From any other thread the caller
    // blocks until construction finishes.
    if (SwingUtilities.isEventDispatchThread()) {
      r.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(r);
      } catch (Throwable t) {
        ErrorManager.println(t);
        throw new RuntimeException(t.getMessage());
      }
    }
    myFileChooser = c[0];
    return myFileChooser;
  }

  static boolean desktopSet = false;
  static boolean mydocsSet = false;
  static boolean mypicsSet = false;
  static boolean mymusicSet = false;

  private static void setReadOnly(boolean b) {
    if (OSTricks.usingWindows == false) {
      return;
    }
    if (Misc.getJavaVersion() < 1.5) {
      return;
    }
    // Clears the read-only attribute only on folders that report they cannot be written. Each flag
    // records whether this class changed that folder, so that folder alone is restored when false
    // is passed.
    if (b == true) {
      File d = new File(desktop);
      File m = new File(mydocuments);
      File p = new File(mypictures);
      File mu = new File(mymusic);
      if (d.canWrite() == false) {
        desktopSet = setFileAttrib(desktop, "-r");
      }
      if (m.canWrite() == false) {
        mydocsSet = setFileAttrib(mydocuments, "-r");
      }
      if (p.canWrite() == false) {
        mypicsSet = setFileAttrib(mypictures, "-r");
      }
      if (mu.canWrite() == false) {
        mymusicSet = setFileAttrib(mymusic, "-r");
      }
    } else {
      if (desktopSet) {
        desktopSet = false;
        setFileAttrib(desktop, "+r");
      }
      if (mydocsSet) {
        mydocsSet = false;
        setFileAttrib(mydocuments, "+r");
      }
      if (mypicsSet) {
        mypicsSet = false;
        setFileAttrib(mypictures, "+r");
      }
      if (mymusicSet) {
        mymusicSet = false;
        setFileAttrib(mymusic, "+r");
      }
    }
  }

  /**
   * Sets file attributes with the Windows <code>attrib</code> command.
   */
  private static boolean setFileAttrib(String file, String attrib) {
    Runtime r = Runtime.getRuntime();

    Process p;
    boolean success = false;

    try {
      // Success means the attrib command ran to completion. Its exit code is not checked.
      p = r.exec("attrib " + attrib + " \"" + file + "\"");
      p.waitFor();

      success = true;

    } catch (IOException e) {
      System.err.println("IOException setting attrib bits");
      e.printStackTrace();
    } catch (InterruptedException e) {
      System.err.println("InterruptedException setting attrib bits");
      e.printStackTrace();
    }

    return success;
  }

  public static java.lang.Double[] parseNumbers(String s)
      throws java.lang.NumberFormatException {
    // Spaces, commas and square brackets all separate numbers. Example: "[1, 2.5 3]" gives 1.0,
    // 2.5 and 3.0. Any other text throws NumberFormatException.
    StringTokenizer st = new StringTokenizer(s, " ,[]");
    Double[] n = new Double[st.countTokens()];
    int ctr = 0;
    while (st.hasMoreTokens()) {
      n[ctr++] = new Double(st.nextToken());
    }
    return n;
  }

  /**
   * Shows a save dialog with the default title.
   */
  public static File saveFileDialog(File f, Frame host, String name,
      String suffix) {
    return saveFileDialog(f, host, saveDialogTitle, name, suffix);
  }

  /**
   * Shows a save dialog with the given title.
   */
  public static File saveFileDialog(File f, Frame host,
      String title, String name, String suffix) {
    return saveFileDialog(f, host, title, name, suffix, false);
  }

  /**
   * Shows a save dialog for a folder with the given title.
   */
  public static File saveFolderDialog(File f, Frame host,
      String title, String name) {
    return saveFileDialog(f, host, title, name, "", true);
  }

  /**
   * Shows a save dialog with the given title.
   */
  public static File saveFileDialog(File f, Frame host,
      String title, String name, String suffix, boolean folderDialog) {
    String directory;
    File dialogDirectory;
    String x;
    boolean needsToAsk = true;

    if (usingWindows) {
      int response;
      JFileChooser saveAs = getFileChooser();
      if (usingWindows) {
        saveAs.updateUI();
      }
      if (folderDialog) {
        saveAs.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      } else {
        saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
      }
      saveAs.setDialogTitle(title);
      if (ignoreSpecialFolders == false) {
        if (getDefaultDirectory(title) != null) {
          saveAs.setCurrentDirectory(getDefaultDirectory(title));
        } else {
          saveAs.setCurrentDirectory(new File(mydocuments));
        }
      }
      saveAs.resetChoosableFileFilters();
      if (ignoreSpecialFolders == false) {
        // Read-only attributes are cleared on the special folders only while the chooser is
        // showing, and restored right after it closes.
        setReadOnly(true);
      }
      saveAs.updateUI();
      if (ignoreSpecialFolders == false && f != null && f.getParent() != null) {
        saveAs.setCurrentDirectory(new File(f.getParent()));
      }
      if (f == null) {
        saveAs.setSelectedFile(nullfile);
        saveAs.setSelectedFiles(nullfiles);
      } else {
        saveAs.setSelectedFile(f);
      }

      if (name != null && name.trim().length() > 0) {
        saveAs.setSelectedFile(new File(saveAs.getCurrentDirectory()
            + File.separator + name));
      }

      saveAs.rescanCurrentDirectory();
      response = saveAs.showSaveDialog(host);
      if (ignoreSpecialFolders == false) {
        setReadOnly(false);
      }
      if (saveAs.getSelectedFile() == null
          || response == JFileChooser.CANCEL_OPTION) {
        return null;
      } else {
        directory = saveAs.getSelectedFile().getParent();
        dialogDirectory = saveAs.getCurrentDirectory();
        x = saveAs.getSelectedFile().getAbsolutePath();
        needsToAsk = true;
        // The shared chooser is put back into file mode after a folder save.
        if (folderDialog) {
          saveAs.setFileSelectionMode(JFileChooser.FILES_ONLY);
        }
      }
    } else {
      FileDialog saveAs = getFileDialog(host, FileDialog.SAVE, title);
      if (getDefaultDirectory(title) != null) {
        saveAs.setDirectory(getDefaultDirectory(title).getAbsolutePath());
      } else {
        saveAs.setDirectory(mydocuments);
      }
      if (f != null && f.getParent() != null) {
        saveAs.setDirectory(f.getParent());
      }
      if (f != null) {
        saveAs.setFile(f.getName());
      }

      if (name != null && name.trim().length() > 0) {
        saveAs.setFile(name);
      }

      WindowManager.centerWindow(saveAs);
      saveAs.show();
      if (saveAs.getFile() == null) {
        return null;
      } else {
        directory = saveAs.getDirectory();
        dialogDirectory = new File (directory);
        if (directory == null) {
          directory = "";
        }
        directory += File.separatorChar;
        x = directory + saveAs.getFile();
        if (saveAs.getFile() == null) {
          x = directory + "Untitled";
        }
        saveAs.setFile("Untitled");
        needsToAsk = false;
      }
    }
    // Appending a missing suffix can name an existing file the dialog never warned about, so the
    // overwrite question is asked again.
    if (suffix != null && suffix.length() > 0) {
      if (!x.endsWith("." + suffix)) {
        needsToAsk = true;
        x += "." + suffix;
      }
    }

    File newFile = new File(x);
    boolean dirCanWrite = canWrite(newFile);
    // On Windows the special folders are treated as writable even when the temp-file probe fails
    // in them. The comparison uses the exact strings found at class load.
    if (usingWindows && dirCanWrite == false) {
      // the special folders count as writable
      dirCanWrite = directory.equals(desktop) || directory.equals(mydocuments)
          || directory.equals(myrecentdocuments)
          || directory.equals(mypictures) || directory.equals(mymusic);
    }
    boolean containsFileSeparators = false;
    String t = dialogDirectory.getAbsolutePath();
    String t2 = newFile.getAbsolutePath();
    // Gets the part of the chosen path below the dialog's directory. Any separator left in it
    // means the typed name contained a subfolder, and such a name goes to the invalid-name branch.
    if (t2.indexOf(t) == 0) {
      t2 = t2.substring(t.length());
      if (t2.length() > 0 && t2.charAt(0) == File.separatorChar) {
        t2 = t2.substring(1);
      }
      if (t2.indexOf(File.separator) >= 0) {
        containsFileSeparators = true;
      }
    }
    if (dirCanWrite && isValidFileName(newFile) && !containsFileSeparators) {
      boolean canWrite = newFile.exists() && newFile.canWrite()
          && !isFileLocked(newFile);
      // An existing file is confirmed when the suffix was added or the Windows chooser was used
      // (needsToAsk), or when the file cannot be written or is locked.
      if (newFile.exists() && (needsToAsk || !canWrite)) {
        // For a file that cannot be replaced, OK reopens the dialog on that file and Cancel gives
        // up.
        if (!canWrite) {
          int choice = JOptionPane
              .showConfirmDialog(
                  host,
                  Messages.getString("IO.ReplaceFileErrorMessage1")
                      + newFile.getName()
                      + Messages.getString("IO.ReplaceFileErrorMessage2"),
                  Messages.getString("IO.FilenameErrorTitle"),
                  JOptionPane.OK_CANCEL_OPTION);
          if (choice == JOptionPane.YES_OPTION) {
            return saveFileDialog(newFile, host, title, newFile.getName(),
                suffix, folderDialog);
          } else {
            return null;
          }
        }
        String choiceString = Messages.getString("IO.ReplaceFileMessage1")
            + newFile.getName()
            + Messages.getString("IO.ReplaceFileMessage2");
        if (folderDialog) {
          choiceString = Messages.getString("IO.ReplaceFolderMessage1")
              + newFile.getName()
              + Messages.getString("IO.ReplaceFolderMessage2");
        }
        int choice = JOptionPane.showConfirmDialog(host, choiceString,
            Messages.getString("IO.FilenameErrorTitle"),
            JOptionPane.YES_NO_CANCEL_OPTION);
        // A return value of -1 means the dialog was closed without a choice, and this is treated
        // like Cancel.
        if (choice == JOptionPane.CANCEL_OPTION || choice == -1) {
          return null;
        } else if (choice == JOptionPane.NO_OPTION) {
          // NO reopens the dialog so another name can be chosen. YES falls through and returns the
          // existing file.
          return saveFileDialog(newFile, host, title, newFile.getName(), suffix, folderDialog);
        }
      }
      setDefaultDirectory(title, newFile.getParentFile());
      return newFile;
    } else {
      String choiceString = "\""
          + newFile.getName()
          + Messages.getString("IO.InvalidFilenameErrorMessage");

      int choice = JOptionPane.showConfirmDialog(host, choiceString,
          Messages.getString("IO.FilenameErrorTitle"),
          JOptionPane.OK_CANCEL_OPTION);
      if (OSTricks.usingMac && OSTricks.getOS() == 3) {
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          Thread.yield();
        }
      }
      // Choice 0 is OK, which reopens the dialog with the original arguments.
      if (choice == 0) {
        return saveFileDialog(f, host, title, name, suffix, folderDialog);
      }
      return null;
    }
  }

  public static boolean isFileLocked(File file) {
    try {
      // Opens the file for writing to try the lock. A folder cannot be opened so and is never
      // locked; any other failure, including a file that cannot be opened, counts as locked.
      if (file.isDirectory()) {
        return false;
      }
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      FileLock fileLock = raf.getChannel().tryLock();
      if (fileLock == null) {
        // lock is null if it is locked by another program
        return true;
      } else {
        fileLock.release();
        fileLock.channel().close();
        return false;
      }
    } catch (Throwable e) {
      return true;
    }
  }

  /**
   * Replaces occurrences of string <code>find</code> with
   * <code>replace</code> in variable <code>text</code>
   *
   * @param text    the text whose occurrences of <code>find</code> to be replaced
   * @param find    the text to find
   * @param replace the text to be replaced
   */
  public static String replaceText(String text, String find, String replace) {
    return replaceText(text, find, replace, true);
  }

  /**
   * The same as MiscIO.replaceText, but only replaces the first
   * occurrence of <code>find</code>.
   */
  public static String replaceFirstText(String text, String find, String replace) {
    return replaceText(text, find, replace, false);
  }

  /**
   * Replaces occurrences of string <code>find</code> with
   * <code>replace</code> in variable <code>text</code>
   *
   * @param text     the text whose occurrences of <code>find</code> to be replaced
   * @param find     the text to find
   * @param replace  the text to be replaced
   * @param replaceAll replaces all occurrences if true, or only replaces the first
   *                   occurrence if false
   */
  public static String replaceText(String text, String find, String replace,
      boolean replaceAll) {
    int t;
    // The search resumes after the inserted text, so a replacement that contains find is not
    // searched again. Example: ("aXbX", "X", "--") gives "a--b--".
    for (int i = 0; i < text.length();) {
      t = text.indexOf(find, i);
      if (t != -1) {
        text = text.substring(0, t) + replace
            + text.substring(t + find.length(), text.length());
        i = t + replace.length();
        if (!replaceAll) {
          i = text.length();
        }
      } else {
        i = text.length();
      }
    }
    return text;
  }

  /**
   * Replaces certain accented characters with plain letters, and every
   * other character that is not a letter, digit or space with a space.
   */
  public static String normalize(String string) {
    char c[] = string.toCharArray();
    for (int i = 0; i < c.length; i++) {
      switch (c[i]) {
        case ' ':
          break;
        case '\u00a0':
        case '\u00bb':
        case '\u00c0':
        case '\u2026':
          c[i] = 'E';
          break;
        case '\u00a1':
        case '\u00ac':
        case '\u00bf':
        case '\u0192':
        case '\u2206':
        case '\u221a':
        case '\u2248':
          c[i] = 'A';
          break;
        case '\u00ab':
          c[i] = 'C';
          break;
        case '\u00af':
        case '\u00d9':
        case '\u00da':
        case '\u00db':
        case '\u0131':
        case '\u02c6':
        case '\uf8ff':
          c[i] = 'o';
          break;
        case '\u00b7':
        case '\u00c2':
        case '\u00ca':
        case '\u201a':
        case '\u201e':
        case '\u2021':
        case '\u2030':
          c[i] = 'a';
          break;
        case '\u00b8':
        case '\u02d8':
        case '\u02d9':
        case '\u02da':
          c[i] = 'u';
          break;
        case '\u00c1':
          c[i] = 'c';
          break;
        case '\u00c3':
        case '\u00d5':
        case '\u0152':
        case '\u0153':
          c[i] = 'I';
          break;
        case '\u00c8':
        case '\u00cb':
        case '\u00cd':
        case '\u00ce':
          c[i] = 'e';
          break;
        case '\u00cc':
        case '\u00cf':
        case '\u00d3':
        case '\u00d4':
          c[i] = 'i';
          break;
        case '\u00d2':
          c[i] = 'n';
          break;
        case '\u00f7':
        case '\u00ff':
        case '\u2018':
        case '\u2019':
        case '\u201c':
        case '\u201d':
          c[i] = 'O';
          break;
        case '\u0178':
        case '\u2039':
        case '\u2044':
        case '\u20ac':
          c[i] = 'U';
          break;
        case '\u02c7':
        case '\u02dd':
          c[i] = 'y';
          break;
        case '\u2014':
          c[i] = 'N';
          break;
        case '\u203a':
          c[i] = 'Y';
          break;

        default:
          // Default rule: ASCII letters, digits and characters in the explicit cases above are
          // kept or mapped. Everything else becomes a space, so the length never changes.
          if (!Character.isDigit(c[i])
              && !(c[i] >= Character.toUpperCase('a') && c[i] <= Character
              .toUpperCase('z'))
              && !(c[i] >= Character.toLowerCase('a') && c[i] <= Character
              .toLowerCase('z'))) {
            c[i] = ' ';
          }
          break;
      }
    }
    return new String(c);
  }

  /**
   * Finds a filename which does not exist in the folder of f,
   * using the name of the file f.
   * <P>
   * If f does not exist, f is returned. Otherwise the number at the
   * end of the name (before the suffix) is replaced by 2, 3, ... padded
   * with leading zeroes to the original number's length, until no such
   * file exists. If the name has no trailing number, " 2", " 3", ...
   * is appended instead.
   */
  public static File getUniqueFile(File f) {
    String name = getFileNameWithoutSuffix(f);
    int a = name.length() - 1, i;
    String number = "";
    String other = "";
    char c;
    boolean leftDigitsYet = false;
    // Splits the name into a trailing run of digits and everything before it. Example: "photo09"
    // gives other "photo" and number "09".
    for (; a >= 0; a--) {
      c = name.charAt(a);
      if (Character.isDigit(c) && !leftDigitsYet) {
        number = c + number;
      } else {
        other = c + other;
        leftDigitsYet = true;
      }
    }
    // The suffix keeps its dot because it is whatever follows the name without suffix.
    String suffix = f.getName().substring((other + number).length());
    i = 1;
    String number2;
    if (number.length() > 0) {
      try {
        Integer.parseInt(number);
      } catch (Exception e) {
      }
    } else {
      // With no trailing number a space is added, so "photo.jpg" tries "photo 2.jpg", "photo
      // 3.jpg" and so on.
      other = other + " ";
    }
    File newFile = f;
    // Numbering always starts at 2, padded to the old digit count. Example: "photo09.jpg" tries
    // "photo02.jpg", then "photo03.jpg".
    while (newFile.exists()) {
      i++;
      number2 = Integer.toString(i);
      while (number2.length() < number.length()) {
        number2 = "0" + number2;
      }
      newFile = new File(f.getParentFile(), other + number2 + suffix);
    }
    return newFile;
  }

  /**
   * Copies a file from one location to another by streaming it.
   *
   * @param src
   * @param dst
   * @return Returns true if it successfully copies the file, or false
   *         otherwise.
   */
  public static boolean copyFile(File src, File dst) {
    try {
      copyFile(src, dst, null, "Moving file");
      return true;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;

  }

  /**
   * Copies a file from one location to another by streaming it.
   * If the copy fails, the destination is deleted and the error is thrown.
   *
   * @param src
   * @param dst
   */
  public static void copyFile(File src, File dst,
      FeedbackMonitor feedbackMonitor, String msg)
      throws java.io.FileNotFoundException, IOException {
    IOException exception = null;
    if (feedbackMonitor != null) {
      feedbackMonitor.setNote(msg);
      feedbackMonitor.setIndeterminate(false);
      // granularity is in kilobytes!
      feedbackMonitor.setMaximum((int) (src.length() / 1024));
      feedbackMonitor.setProgress(0);
    }
    dst.createNewFile();

    OutputStream out = new FileOutputStream(dst);
    InputStream in = new FileInputStream(src);

    try {

      // Transfer bytes from in to out
      byte[] buf = new byte[1024];
      int len;
      int ctr = 0;
      // Progress advances by one per 1024-byte read, which matches the maximum set in kilobytes.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
        if (feedbackMonitor != null) {
          if (feedbackMonitor.isCancelled()) {
            throw new UserCancelledException();
          }
          // granularity is in kilobytes!
          feedbackMonitor.setProgress(ctr++);
        }
      }

    } catch (IOException e) {
      exception = e;
    } catch (Exception e) {
      exception = new IOException(e.getMessage());
    } finally {
      in.close();
      out.close();
    }
    // A failed or cancelled copy deletes the partly written destination before the error is
    // rethrown.
    if (exception != null) {
      dst.delete();
      throw exception;
    }
  }

  /**
   * Compares two files for equality, but does NOT test for identical filenames.
   * Performs a length check first. Returns false on an error.
   *
   * @param a file to test object equality
   * @param b other file to test object equality
   */
  public static boolean areFilesEqual(File a, File b) {
    // Different lengths are rejected without opening either file.
    if (a.length() != b.length()) {
      return false;
    }
    try {
      return areFilesEqual(a.toURL(), b.toURL());
    } catch (MalformedURLException e) {
    }
    return false;
  }

  /**
   * Compares the data at two URLs for equality. Returns false on an exception.
   * @param a URL pointing to a file (or any data source) to test object equality
   * @param b URL pointing to another file (or any data source) to test object equality
   */
  public static boolean areFilesEqual(URL a, URL b) {
    try {
      InputStream i1 = a.openStream();
      InputStream i2 = b.openStream();
      return areStreamsEqual(i1, i2);
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Compares two InputStreams for equality and closes them.
   * Returns false on an exception.
   * @param a stream to test object equality
   * @param b other stream to test object equality
   */
  public static boolean areStreamsEqual(InputStream a, InputStream b) {
    int b1, b2;
    try {
      while (true) {
        b1 = a.read();
        b2 = b.read();
        // Bytes are compared one at a time. The streams are equal only if both reach end of stream
        // at the same read.
        if (b1 != b2) {
          break;
        }
        if (b1 == -1 || b2 == -1) {
          break;
        }
      }
      a.close();
      b.close();
      if (b1 == -1) // we must have gotten to the end of stream...
      {
        return true;
      }
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Creates a new temp file and writes the byte array to it. Returns the file created.
   */
  public static File dumpBytes(byte b[]) {
    File f = null;
    try {
      f = FileManager.createTempFile();
      FileOutputStream out = new FileOutputStream(f);
      out.write(b);
      out.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return f;
  }

  /**
   * Returns the media folder with the given name, or null if it
   * cannot be found.
   */
  public static File getMediaDirectory(String media) {
    File folder = null;
    if (OSTricks.usingWindows) {
      // The media folder is found through the registry first, and otherwise by the general file
      // search, which prints to System.out.
      String path = Registry.getT4LMediaFolder() + File.separator + media;
      if (path != null) {
        File f = new File(path);
        if (f.exists() && f.canRead() && f.isDirectory()) {
          folder = f;
        }
      }
    }
    if (folder == null) {
      folder = findFile(media, System.out);
    }
    if (folder != null) {
      if (folder != null && folder.exists()) {
        return folder;
      }
    }

    return null;
  }

  /**
   * Reads a file and rewrites it with the platform's line separators.
   */
  public static void convertLineFeeds(File f) {
    File temp = null;
    try {
      temp = FileManager.createTempFile();
      // The original is copied aside and then rewritten line by line; it is left untouched when
      // the copy fails, and put back from the copy when rewriting fails.
      if (!copyFile(f, temp)) {
        return;
      }
      BufferedReader in = new BufferedReader(new FileReader(temp));
      BufferedWriter out = new BufferedWriter(new FileWriter(f));
      String str, sep;
      sep = System.getProperty("line.separator");
      while ((str = in.readLine()) != null) {
        out.write(str + sep);
      }
      in.close();
      out.close();
    } catch (IOException e) {
      if (temp != null)
        copyFile(temp, f);
    }
  }

  /**
   * Returns true iff the specified file name is not unusual.
   * <p>
   * Rules currently in use:<br>
   * - does not have a forward slash in its name<br>
   * - does not have a colon in its name<br>
   * - does not have an asterisk in its name<br>
   * - does not have a question mark in its name<br>
   * - does not have a double quote in its name<br>
   * - does not have a less-than sign in its name<br>
   * - does not have a greater-than sign in its name<br>
   * - does not have a pipe ("vertical bar") in its name
   */
  public static boolean isValidFileName(File file) {
    return isValidFileName(file.getName());
  }

  /**
   * Returns true iff the specified file name is not unusual.
   * <p>
   * Rules currently in use:<br>
   * - does not have a forward slash in its name<br>
   * - does not have a colon in its name<br>
   * - does not have an asterisk in its name<br>
   * - does not have a question mark in its name<br>
   * - does not have a double quote in its name<br>
   * - does not have a less-than sign in its name<br>
   * - does not have a greater-than sign in its name<br>
   * - does not have a pipe ("vertical bar") in its name
   */
  public static boolean isValidFileName(String name) {
    // raise red flags at illegal characters.
    if (name.indexOf("/") != -1) {
      return false;
    }
    if (name.indexOf(":") != -1) {
      return false;
    }
    if (name.indexOf("*") != -1) {
      return false;
    }
    if (name.indexOf("?") != -1) {
      return false;
    }
    if (name.indexOf("\"") != -1) {
      return false;
    }
    if (name.indexOf("<") != -1) {
      return false;
    }
    if (name.indexOf(">") != -1) {
      return false;
    }
    if (name.indexOf("|") != -1) {
      return false;
    }
    return true;
  }

  /**
   * Returns the node to which the link points. Returns null on error.
   * <p> Checks to see if the file has the extension ".lnk" <p> Tries
   * to get a shell folder on the file using the sun.awt.shell
   * package, if it exists. Then tries to get and return the Link
   * Location using a getLinkLocation() method, if it exists. Returns
   * null on error.
   */
  public static File resolveLnk(File f) {
    // Only ".lnk" paths are resolved, through reflection. Any failure gives null.
    if (f.getPath().endsWith(".lnk")) {
      try {
        Class c = Class.forName("sun.awt.shell.ShellFolder");
        Class cs[] = new Class[1];
        cs[0] = File.class;
        Method m = c.getMethod("getShellFolder", cs);
        Object obj = m.invoke(null, f);

        Method m2 = c.getMethod("getLinkLocation");
        File i = (File) m2.invoke(obj);
        if (i == null) {
          return null;
        } else {
          return i;
        }
      } catch (Exception e) {
      }
    }
    return null;
  }

  /**
   * Returns the CRC for a file Returns -1 on an error
   */
  public static long getCRC(File file) {
    // file must exist and be able to be read to get a checksum
    if (!file.exists() || !file.canRead()) {
      return -1;
    }

    // get CRC value
    long ret;
    try {
      ret = getCRC(new FileInputStream(file));
    } catch (Exception e) {
      ret = -1;
    }

    return ret;
  }

  /**
   * returns the CRC for an inputStream
   *
   * @param inputStream file (or any data source) to compute the checksum of
   */
  public static long getCRC(InputStream inputStream) {
    long ret = -1;
    try {
      CheckedInputStream cis = new CheckedInputStream(inputStream, new CRC32());

      byte[] tempBuf = new byte[128];
      // Reads through to the end only so the checksum sees every byte. -1 signals an error.
      while (cis.read(tempBuf) >= 0) {
      }
      // get CRC value
      ret = cis.getChecksum().getValue();
      cis.close();
    } catch (IOException e) {
    }
    return ret;
  }

  /**
   * Determines if its possible to write in the direcotry denoted by the File f. If File f is a
   * file, then its the parent direcotry is tested. If f is already a direcotry, then f is tested.
   */
  private static boolean canWrite(File f) {
    boolean canWrite = false;
    File dir = null;
    if (f.isDirectory()) {
      dir = f;
    } else {
      dir = f.getParentFile();
    }
    try {
      // Writability is tested by actually creating and deleting a temp file in the directory.
      File temp = File.createTempFile("test", null, dir);
      temp.createNewFile();
      temp.delete();
      canWrite = true;
    } catch (IOException e) {
    }
    return canWrite;
  }

  /**
   * Gets canonical file path.
   */
  static public String getCurrentDirectory() {
    String ret = "";
    File dir = new File(".");
    try {
      ret = dir.getCanonicalPath();
    } catch (IOException e1) {
      ret = dir.getAbsolutePath();
    }

    // The result always ends with a separator, so names can be appended to it directly.
    if (!ret.endsWith(File.separator)) {
      ret += File.separator;
    }

    return ret;
  }

  public static String getFileType(File file, boolean forceLowerCase) {
    if (file == null) {
      throw new NullPointerException(Messages.getString("IO.NullFileError"));
    }
    if (usingMac) {
      String type = getLiteralMacFileType(file);
      if (type != null) {
        type = type.trim();
        // "????", "TEXT" and blank types carry no useful type, so the file suffix is used instead.
        // "GIFF" is reported as "GIF".
        if (!type.equals("????") && type.length() != 0 && !type.equals("TEXT")) {
          if (type.equals("GIFF")) {
            type = "GIF";
          }
          if (forceLowerCase) {
            return type.toLowerCase();
          } else {
            return type;
          }
        }
      }
    }
    String suffix = getSuffix(file);
    if (forceLowerCase) {
      return suffix.toLowerCase();
    }
    return suffix;
  }

}
