/*
 * Keeps a preference set as a Properties file compressed with zlib deflate, in a folder chosen by
 * operating system and by whether the file is roaming or machine-specific. The folder paths are
 * computed once when the class loads, and getFile joins a folder with the file name and creates
 * the file if it is missing. save writes through a DeflaterOutputStream and load reads back
 * through an InflaterInputStream. When the file cannot be read or is empty, load returns an empty
 * Properties instead of failing. includeOutput decides whether load prints its diagnostics, and
 * isHidden reports its inverse.
 */
package com.t4l.prefs;

import com.t4l.Application;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class FilePreferenceHandler implements PreferenceStorageHandler {
  /**
   * Can be null when getFile could not create the file; canRead, canWrite, toString and load check
   * for null before using it.
   */
  File file;
  /**
   * Defaults to true, so the File-based constructor always keeps diagnostics on.
   */
  boolean includeOutput = true;
  boolean roaming;
  boolean supportsExternalResources = true;

  /**
   * @param File file the object used to handle input and output.
   * @param boolean supportsExternalResources whether or not we
   * support resources other than standard Strings.
   */
  public FilePreferenceHandler(File file, 
                               boolean supportsExternalResources) {
    this.file = file;
    this.supportsExternalResources = supportsExternalResources;
    try {
      // createNewFile creates the file only when it is absent; a failure is logged and the handler
      // is still built.
      file.createNewFile();
    }
    catch (Exception e) {
      // String concatenation prints "null" for a null file, so this line runs safely before the
      // null check below.
      System.err.println("file: \""+file+"\"");
      if (file==null) {
        System.err.println("file: null");
      }
      else {
        System.err.println("file: \""+file.getAbsolutePath()+"\"");
      }
      ErrorManager.println(e);
    }
  }
  public boolean isHidden() {
    return !includeOutput;
  }

  /**
   * @param String fileName the file name (not path) to where this
   * preference is stored.
   * @param boolean roaming whether or not to have this file be
   * in the user's roaming preference folder or hard disk/machine
   * specific prefs folder.
   * @param boolean supportsExternalResources whether or not we
   * support resources other than standard Strings.
   */
  public FilePreferenceHandler(String fileName, 
                               boolean roaming,
                               boolean includeOutput,
                               boolean supportsExternalResources) throws Exception {
    this.roaming = roaming;
    this.supportsExternalResources = supportsExternalResources;
    this.includeOutput = includeOutput;
    // getFile throws for a null name or an unsupported system, but returns null if creating the
    // file failed; the call below then throws a NullPointerException, which the catch logs as
    // "file: null".
    file = getFile(fileName, roaming);
    try {
      file.createNewFile();
    }
    catch (Exception e) {
      System.err.println("name: \""+fileName+"\"");
      System.err.println("roaming: "+roaming);
      System.err.println("includeOutput: "+includeOutput);
      if (file==null) {
        System.err.println("file: null");
      }
      else {
        System.err.println("file: \""+file.getAbsolutePath()+"\"");
      }
      ErrorManager.println(e);
    }
  }
  public boolean canRead() {
    if (file==null) {
      return false;
    }
    try {
      return file.canRead();
    }
    catch (Exception e) {
      // A failed check, such as a SecurityException, is reported only in debugging mode, and the
      // method answers false.
      if (PreferenceManager.debugging) {
        ErrorManager.println(e);
      }
      return false;
    }
  }
  public boolean canWrite() {
    if (file==null) {
      return false;
    }
    try {
      return file.canWrite();
    }
    catch (Exception e) {
      if (PreferenceManager.debugging) {
        ErrorManager.println(e);
      }
      return false;
    }
  }
  public void save(java.util.Properties info) 
                    throws java.io.IOException {
    file.createNewFile();
    FileOutputStream fos = new FileOutputStream(file);
    // The output is a zlib stream rather than plain text, so only load, through its
    // InflaterInputStream, can read it back.
    DeflaterOutputStream dos = new DeflaterOutputStream(fos, new Deflater(Deflater.BEST_COMPRESSION));
    info.store(dos, "Preferences");
    // Closing the deflater stream finishes the compressed data and writes its trailer; without it
    // the saved file would be incomplete.
    dos.close();
    fos.close();
  }
  public String toString() {
    if (file==null) {
      return "File (null)";
    }
    return "FilePreferenceHandler["+file.getAbsolutePath()+" canRead="+canRead()+" canWrite="+canWrite()+" supportsExternalResources="+supportExternalResources()+"]";
  }
  /**
   * Matched case-insensitively as a substring of os.name, so "Mac OS X" sets usingMac; both flags
   * are evaluated once at class load.
   */
  public static boolean usingMac = System.getProperties().getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
  public static boolean usingWindows = System.getProperties().getProperty("os.name").toLowerCase().indexOf("windows")!=-1;
  private static String macRoamingPrefFolder = System.getProperty("user.home")+"/Library/Preferences/";
  private static String windowsRoamingPrefFolder;

  /**
   * This machine-wide folder is shared by every account, which is why getFile changes the
   * permissions of new files created here.
   */
  private static String macNonroamingPrefFolder = "/Library/Preferences/";
  private static String windowsNonroamingPrefFolder;
  // Any other system: folders under the user's home, the machine-specific one inside the roaming one.
  private static String otherRoamingPrefFolder;
  private static String otherNonroamingPrefFolder;
  static {
    // Static initializers run in source order, so usingWindows and usingMac must stay declared
    // above this block.
    if (usingWindows) {
      windowsNonroamingPrefFolder = Registry.getAppValue(Application.APPLICATION_NAME, Registry.VALUE_INSTALL_LOC);
      // A trailing separator is added so getFile can append the file name directly.
      if (!windowsNonroamingPrefFolder.endsWith(File.separator)) {
        windowsNonroamingPrefFolder+=File.separator;
      }
      String p = Registry.getShellFolder(Registry.VALUE_APPDATA);
      // When the shell folder lookup gives null, an Application Data folder under the user's home
      // is used instead.
      if (p==null) {
        p = System.getProperty("user.home")+File.separator+"Application Data";
      }
      p+=File.separator+"Tech4Learning";
      try {
        // A RuntimeException such as a SecurityException from mkdirs is swallowed, and the folder
        // path is kept whether or not it exists.
        new File(p).mkdirs();
      }
      catch (RuntimeException e) {
        // ignore security issues.
      }
      windowsRoamingPrefFolder = p+File.separator;
    }
    else if (!usingMac) {
      otherRoamingPrefFolder = System.getProperty("user.home")+File.separator+".t4l"+File.separator;
      otherNonroamingPrefFolder = otherRoamingPrefFolder+"local"+File.separator;
      // The machine-specific folder lies inside the roaming one, so this single mkdirs call
      // creates both.
      new File(otherNonroamingPrefFolder).mkdirs();
    }
  }
  public static String getRoamingPrefFolder() {
    if (usingMac) {
      return macRoamingPrefFolder;
    }
    else if (usingWindows) {
      return windowsRoamingPrefFolder;
    }
    else if (otherRoamingPrefFolder!=null) {
      return otherRoamingPrefFolder;
    }
    return null;
  }
  public static String getNonRoamingPrefFolder() {
    if (usingMac) {
      return macNonroamingPrefFolder;
    }
    else if (usingWindows) {
      return windowsNonroamingPrefFolder;
    }
    else if (otherNonroamingPrefFolder!=null) {
      return otherNonroamingPrefFolder;
    }
    return null;
  }
  /**
   * @param String fileName
   * @param boolean roaming whether or not the prefs might be saved
   * to a drive across a network so that multiple machines can retrieve
   * the same infomration.
   */
  protected static File getFile(String fileName, boolean roaming) {
    if (fileName == null) {
      throw new RuntimeException("Attempt to access preferences before told the name of the preference file.");
    }
    File file;
    // Each branch picks a folder and appends the name. For example, on a Mac with roaming false,
    // "x.prefs" becomes "/Library/Preferences/x.prefs".
    if (usingMac && roaming) {
      file = new File(macRoamingPrefFolder+fileName);
    }
    else if (usingMac && !roaming) {
      file = new File(macNonroamingPrefFolder+fileName);
    }
    else if (usingWindows && roaming) {
      file = new File(windowsRoamingPrefFolder+fileName);
    }
    else if (usingWindows && !roaming) {
      file = new File(windowsNonroamingPrefFolder+fileName);
    }
    else if (otherRoamingPrefFolder!=null) {
      file = new File((roaming ? otherRoamingPrefFolder : otherNonroamingPrefFolder)+fileName);
    }
    else {
      // Only reached when no folder could be chosen for this system.
      throw new RuntimeException("Couldn't initialize the FilePreferenceHandler for \""+System.getProperty("os.name")+"\".");
    }
    try {
      // Permissions are changed only on a file created now, so an existing file keeps its current
      // mode.
      if (!file.exists()) {
        file.createNewFile();
        if (usingMac && !roaming) {
          // make the machine-wide preference file group-writable
          String[] cmd = new String[] {
            "chmod", 
            "775", 
            file.getAbsolutePath()
          };
          try {
            Process p = Runtime.getRuntime().exec(cmd);
            // The process output is read to its end before waitFor, so a full pipe cannot block
            // the child, and the output is then echoed.
            InputStream in = p.getInputStream();
            System.out.println(new String(MiscIO.readInputStream(in, null, -1)));
            int exitStatus = p.waitFor(); 
            System.out.println("Exit Status: "+exitStatus);
          }
          catch (Exception e) {
            // ignore.
          }
        }
      }
    }
    catch (IOException e) {
      System.err.println("The following error occurred while trying to create the file \""+file.getAbsolutePath()+"\":");
      ErrorManager.println(e);
      // Callers get null instead of an exception when the file cannot be created.
      return null;
    }
    return file;
  }
  public java.util.Properties load() 
                          throws java.io.IOException {
    // An unreadable or null file yields an empty Properties instead of an IOException.
    if (!canRead()) {
      if (includeOutput) {
        if (file==null) {
          System.err.println("FilePreferenceHandler: null preferences can not be read.");
        }
        else {
          System.err.println("FilePreferenceHandler: \""+file.getAbsolutePath()+"\" could not be read.  No preferences loaded from this file.");
        }
      }
      return new Properties();
    }
    Properties data = new java.util.Properties();
    // A newly created file has zero bytes and is skipped here instead of being given to the
    // inflater; it falls to the zero-length message below.
    if (file.exists() && file.length()>0l) {
      try {
        FileInputStream in =  new java.io.FileInputStream(file);
        InflaterInputStream inflater = new InflaterInputStream(in);
        // Properties.load(InputStream) reads ISO 8859-1 with escapes, which matches how store
        // wrote it in save.
        data.load(inflater);
        inflater.close();
        in.close();
      }
      catch (java.io.IOException e) {
        if (includeOutput) {
          System.err.println("FilePreferenceHandler: Preferences \""+file.getAbsolutePath()+"\" could not be read:");
        }
        e.printStackTrace();
      }
    }
    else if (!file.exists()) {
      if (includeOutput) {
        System.err.println("FilePreferenceHandler: \""+file.getAbsolutePath()+"\" was not found.  No preferences loaded from this file.");
      }
    }
    else {
        if (includeOutput) {
          System.err.println("FilePreferenceHandler: \""+file.getAbsolutePath()+"\" had a length of zero.  No preferences loaded from this file.");
        }
    }
    return data;
  }
  /**
   * @return File the file used to read and write these preferences.
   */
  public File getFile() {
    return file;
  }
  public boolean supportExternalResources() {
    return supportsExternalResources;
  }
}
