/*
 * Starts the application: main brings up shared services in a fixed order while a splash screen
 * shows progress, then opens document windows, hides the splash and runs the registration,
 * missing-files and QuickTime checks against one window. Windows come from two paths that share
 * the static openedWindow and makingWindow fields. The File[] constructor counts itself in
 * makingWindow while it builds and loads windows and records the first one in openedWindow. main
 * waits until that count is zero and builds windows from its own arguments only when none was
 * recorded. The static block sets the application name and version before main reads them.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.Patterns;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.BatikPngImageToolkitEditor;
import com.t4l.image.editors.GifImageToolkitEditor;
import com.t4l.image.editors.PngImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Frames extends Application {

  public static final float version = 3.11f;

  public static final String versionString = getVersionString();

  /**
   * Rounds version to two decimals and appends ".0" when the text has no decimal point, so a bare
   * integer such as "3" becomes "3.0" while 3.11 stays "3.11".
   */
  private static String getVersionString() {
    String result = MeasuredDimension2D.roundString(version,2);
    if (result.indexOf(".") == -1) {
      result = result + ".0";
    }
    return result;
  }

  static {
    APPLICATION_NAME = "Frames";
    APPLICATION_VERSION = version;
  }

  public static com.t4l.util.Strings editorStrings;

  public static String CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
  public static String LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
  public static String FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";

  FRWindow window;

  public static final String TRANSITION_PROPERTY = "transition";

  /**
   * Set by the registration task on the event thread and never reset; polled by the waiting loop
   * in checkRegistration.
   */
  private static boolean checkedRegistration = false;

  /**
   * First window made by the File[] constructor, or the window from main's fallback; main passes
   * it to the closing checks.
   */
  private static FRWindow openedWindow = null;
  /**
   * Number of File[] constructor loops still running; main waits for it to reach zero before
   * deciding whether to open its own windows.
   */
  private static int makingWindow = 0;

  /**
   * Blocks the calling thread until the registration check has run on the event thread. The check
   * shows the dialog only when the window is not registered, then sets the flag polled here every
   * 50 ms. It must not be called from the event thread, since the posted task could not run while
   * that thread waits.
   */
  public static void checkRegistration(final JFrame frame) {
    Runnable r = new Runnable() {
      public void run() {
        if (!FRRegistrar.global.isRegistered(frame)) {
          FRRegistrar.global.showDialog(frame);
        }
        checkedRegistration = true;
      }
    };

    SwingUtilities.invokeLater(r);

    while (!checkedRegistration) {
      try {
        Thread.sleep(50);
      } catch (Exception e) {
        Thread.yield();
      }
    }
  }

  public static boolean checkedRegistration() { return checkedRegistration; }

  static SplashScreen splash;

  /**
   * Fits a 4:3 size into the screen after reserving 550 by 300 pixels, the screen insets and a 20
   * pixel margin; the smaller of width/4 and height/3 sets the scale. For a 1280 by 1024 screen
   * with no insets, 710 by 704 remain, the ratios are 177.5 and about 234.7, so 177.5 wins and the
   * result is 710 by 533.
   */
  protected static Dimension getPlaybackImageSize() {
    Toolkit t = Toolkit.getDefaultToolkit();
    Dimension d = t.getScreenSize();

    d.width -= 550;
    d.height -= 300;

    Insets i = OSTricks.getScreenInsets();
    d.width -= i.left+i.right;
    d.height -= i.top+i.bottom;

    d.width -= 20;
    d.height -= 20;

    float widthRatio = d.width/4f;
    float heightRatio = d.height/3f;

    float ratio = widthRatio;
    if (heightRatio < widthRatio) {
      ratio = heightRatio;
    }

    d = new Dimension((int)((ratio*4f)+.5f),(int)((ratio*3f)+.5f));
    return d;
  }


  /**
   * "-debug" counts as a switch only in the first position. Every later argument naming an
   * existing file gets its own window, paths that don't exist are skipped, and an empty window
   * opens when none loaded. window ends up as the last window made.
   */
  public Frames(String[] s) {
    int ctr = 0;
    if (s.length > 0) {
      if ( (s[0] != null) && (s[0].equals("-debug")) ) {
        Debugger.setDebugging(true);
        ctr = 1;
      }
    }

    int windows = 0;
    for (int a=ctr;a<s.length;a++) {
      File file = new File(s[a]);
      if (file.exists()) {
        window = new FRWindow();
        window.show();
        window.load(file,false);
        windows++;
      }
    }

    if (windows == 0) {
      window = new FRWindow();
      window.show();
    }
  }

  /**
   * Opens one window per file without checking that it exists. makingWindow is raised around each
   * window and lowered in a finally block, so it drops back even if loading throws and main's wait
   * loop can end.
   */
  public Frames(File[] f) {

    for (int a=0;a<f.length;a++) {

      makingWindow++;
      try {
        FRWindow w = new FRWindow();
        if (openedWindow == null) {
          openedWindow = w;
        }
        w.show();
        w.load(f[a],false);
      } finally {
        makingWindow--;
      }
    }
  }

  public static void main(String[] args) {
    SessionManager.initialize(APPLICATION_NAME,APPLICATION_VERSION,true);
    PreferenceManager.initialize("Frames Prefs.pref","sysclock.cfg");

    // A false result means this JVM hands its arguments to a running instance, so it exits before
    // any UI is built.
    if (!JVMConsolidator.initialize(Frames.class,args)) {
      System.out.println("Deferred to an existing JVM.  Shutting down...");
      System.exit(0);
      return;
    }

    applicationStrings = new Strings("com/t4l/Application");
    editorStrings = new Strings("com/t4l/frames/editor/Editors");

    // The splash image's file name comes from the application strings and is resolved under
    // resources/ relative to this class.
    Image i =
        Utilities.loadImage(Frames.class.getResource("resources/"+applicationStrings.get("APPLICATION_SPLASH_IMAGE")));
    splash = new SplashScreen(Utilities.makeBufferedImage(i));
    splash.show(true);

    // Set before any window is built, so playback images take their size from the screen.
    VisualTreeAnimation.playbackImageSize = getPlaybackImageSize();
    SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_LOOKANDFEEL"));
    setLookAndFeel();
    checkMinimumRequirements(1.4f,3,9,"Frames");
    checkMinimumRequirements(new int[] { 256 , 800 },new int[] { 256 , 700 },"Frames",false);
    // The result of the screen-size check is kept in screenSizeWrong.
    screenSizeWrong = checkMinimumRequirements(null,new Dimension(1024,768),"Frames", false, true, true);

    VisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
    VisualMember.ALWAYS_ACCEPT_CHILDREN = false;

    VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;
    SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_IMAGE"));
    ImageUtilities.initialize(true);
    BatikPngImageToolkitEditor.setTransparencyOption(false);
    GifImageToolkitEditor.setTransparencyOption(false);
    PngImageToolkitEditor.setTransparencyOption(false);
    FileManager.initialize("Frames tmp.log");
    VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
    FRRegistrar global = FRRegistrar.global;

    OpenDocumentManager.addDocumentOpener(global,Frames.class);

    SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_IO"));
    MovieUtilities.initialize();
    // MiscIO is initialized on the event thread while main polls this one-element array every 10
    // ms. Once 10 seconds have passed, the delay is reported through printOnce, but the wait
    // continues until the task finishes.
    final boolean[] initialized = new boolean[1];

    Runnable runnable = new Runnable() {
      public void run() {
        MiscIO.initialize();
        initialized[0] = true;
      }
    };
    SwingUtilities.invokeLater(runnable);
    long t = System.currentTimeMillis();

    while (!initialized[0]) {
      try {
        Thread.sleep(10);
      } catch (Exception e) {
        Thread.yield();
      }
      if (System.currentTimeMillis() - t > 10000) {
        ErrorManager.printOnce("MiscIO took over 10 seconds to initialize.");
      }
    }
    SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_AUDIO"));
    AudioUtilities.initialize();
    SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_TTS"));
    Patterns.initialize();
    MemoryMonitor.initialize();

    // The iPhoto and iTunes libraries load only when their roaming preference is on (true by
    // default) and the service is available.
    if ( (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_IPHOTO,true))
         &&(IPhotoUtilities.isIPhotoAvailable()) ) {
      SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_IPHOTO"));
      IPhotoUtilities.initialize();
    }

    if ( (PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_ITUNES,true))
         &&(ITunesUtilities.isITunesAvailable()) ) {
      SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_ITUNES"));
      ITunesUtilities.initialize();
    }

    SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_SPELLCHECK"));
    SpellCheck.initialize();

    SplashScreen.setDisplayText("");
    SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_MAIN"));

    // Waits for any File[] constructor still building windows, so that openedWindow is settled
    // before the fallback below.
    while (makingWindow > 0) {
      try {
        Thread.sleep(50);
      } catch (Exception e) {
        Thread.yield();
      }
    }

    // No window was opened from files, so the command-line arguments decide; the last window that
    // constructor made becomes openedWindow.
    if (openedWindow == null) {
      Frames fr = new Frames(args);
      openedWindow = fr.window;
    }

    SplashScreen.setDisplayText("");
    SplashScreen.setDisplayText(applicationStrings.get("APPLICATION_SPLASHMESSAGE_FINSIHED"));

    // The splash is hidden on the event thread, where Swing components are handled.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        splash.hide();
      }
    });

    // openedWindow is the parent for the registration dialog and the checks after it;
    // checkRegistration blocks here until registration has been handled.
    checkRegistration(openedWindow);

    MiscIO.showMissingFilesDialog(openedWindow,"Frames",new String[] {"Photos","Clip Art"});
    String msg = Frames.editorStrings.get("NO_QUICKTIME");
    checkQTJava(openedWindow,msg);
  }

  public static boolean screenSizeWrong = false;
}
