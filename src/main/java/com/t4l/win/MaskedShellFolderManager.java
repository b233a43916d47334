package com.t4l.win;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import sun.awt.shell.Win32ShellFolderManager2;

/**
 * <p>This class is responsible for returning the list of folders to be used by an
 * instance of a JFileChooser for display in the folder combo-box.</p>
 */
public class MaskedShellFolderManager extends Win32ShellFolderManager2 {

  Method getDesktopMethod = null;
  Method getDrivesMethod = null;
  Comparator dComparator;
  Method isFileSystemMethod = null;
  boolean triedFileSystem = false;

  public MaskedShellFolderManager() throws Exception {
    super();

    // Get the getDesktop() method from the super class
    getDesktopMethod = Win32ShellFolderManager2.class.getDeclaredMethod("getDesktop", new Class[0]);

    // The lookup uses getDeclaredMethod, so setAccessible is needed before invoking.
    getDesktopMethod.setAccessible(true);
    getDrivesMethod = Win32ShellFolderManager2.class.getDeclaredMethod("getDrives", new Class[0]);

    getDrivesMethod.setAccessible(true);
    try {
      Field f = Win32ShellFolderManager2.class.getDeclaredField("driveComparator");
      f.setAccessible(true);
      // This reads the superclass's own drive ordering. If the field is missing or unreadable, the
      // fallback orders drives by path string.
      dComparator = (Comparator) f.get(this);
    } catch (Exception e) {
      // fall back to ordering drives by path
      dComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
          return ((File) o1).getPath().compareTo(((File) o2).getPath());
        }
      };
    }

  }

  /**
   * Instances refuse to be cloned.
   */
  protected Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  public Object get(String key) {
    // first test if "fileChooserComboBoxFolders" list is requested
    if (key.equals("fileChooserComboBoxFolders")) {

      File desktop;

      try {
        desktop = (File) getDesktopMethod.invoke(this, new Object[0]);
      } catch (Throwable t) {
        // The fallback builds the Desktop path under user.home. If that path does not exist, an
        // empty array is returned instead of the base result.
        desktop = new File(System.getProperty("user.home") + "\\Desktop\\");
        if (!desktop.exists())
          return new File[0];
      }

      // A null desktop from the reflective call falls through to super.get.
      if (desktop != null) {
        // create a new list to return
        ArrayList folders = new ArrayList();
        File drives = null;

        try {
          drives = (File) getDrivesMethod.invoke(this, new Object[0]);
        } catch (Throwable e) {
          // drives stay unknown
        }

        // place the desktop itself in first position
        folders.add(desktop);

        // get the list of files and folders inside the desktop
        // (some may be shortcuts). Sort them.
        File[] secondLevelFolders = desktop.listFiles();
        Arrays.sort(secondLevelFolders);

        // weed out archive/shortcut files from the list of desktop folders
        for (int j = 0; j < secondLevelFolders.length; j++) {
          File folder = secondLevelFolders[j];

          // Lowercasing makes the suffix tests case-insensitive, so "A.ZIP" is dropped.
          String name = folder.getName().toLowerCase();
          boolean isArchive = name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".gz") ||
                  name.endsWith(".gzip") || name.endsWith(".tar") || name.endsWith(".cab");
          boolean isShortcut = name.endsWith(".lnk");

          // also skip shell items that are on the file system but are not directories
          boolean isFileSystem = false;
          // Only shell items of this type are asked whether they live on the file system; any
          // other File keeps isFileSystem false.
          if (folder.getClass().getName().endsWith("Win32ShellFolder2")) {
            // The isFileSystem lookup is attempted once per manager, so after a failed lookup or a
            // cleared method it is never retried.
            if (!triedFileSystem) {
              triedFileSystem = true;
              try {
                isFileSystemMethod = folder.getClass().getDeclaredMethod("isFileSystem", new Class[0]);
                isFileSystemMethod.setAccessible(true);
              }
              catch (Exception e) {
                // method unavailable; items are treated as not on the file system
              }
            }
            if (isFileSystemMethod != null) {
              try {
                isFileSystem = (Boolean) isFileSystemMethod.invoke(folder, new Object[0]);
              } catch (Exception e) { // stop using the method after a failure
                // Clearing the method makes all later items, in this and future calls, count as
                // not on the file system.
                isFileSystemMethod = null;
              }
            }
          }

          if (
                  isArchive || isShortcut || (isFileSystem && !folder.isDirectory())
                  ) {
            continue;
          }

          folders.add(folder);

          // The drives folder is found among the desktop items, and its children are inserted
          // right after it, sorted by dComparator.
          if (folder.equals(drives)) { // list the drives right after their parent folder
            File[] thirdLevelFolders = folder.listFiles();
            if (thirdLevelFolders != null) {
              Arrays.sort(thirdLevelFolders, dComparator);

              for (int k = 0; k < thirdLevelFolders.length; k++) {
                folders.add(thirdLevelFolders[k]);
              }
            }
          }
        }
        return (File[]) folders.toArray(new File[folders.size()]);
      }
    }
    // all other keys, defer base implementation
    return super.get(key);
  }

  public String toString() {
    return "MaskedShellFolderManager[ proxy = " + super.toString() + "]";
  }
}
