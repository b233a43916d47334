package com.t4l.image;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.UserFriendlyException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JFileChooserImagePreview;
import com.t4l.util.Strings;
import com.t4l.util.WatchableWeakProperties;
import com.t4l.visual.VisualDocumentRenderer;
import com.t4l.win.MaskedFileSystemView;

import java.awt.AlphaComposite;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.PixelGrabber;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;

import sun.awt.shell.ShellFolder;

/**
 * A helper library that deals specifically with Image files and other media
 * types such as QuickTime.
 */
public class ImageUtilities {
    /** The path of the message file to read resources from. */
    private static final String BUNDLE_NAME = "com.t4l.image.resources.messages"; //$NON-NLS-1$

    /** The friendly strings object that manages the image resources. */
    public static final Strings strings = new Strings(BUNDLE_NAME);

    
    /** The file types to report as being readable. */
    protected static java.util.TreeSet readableTypes = new java.util.TreeSet();


    
    
    /**************************************************************************
     * 
     * 
     * Properties
     * 
     *************************************************************************/
    /** A list of eligible tool kits. */
    private static java.util.Vector toolkits = new java.util.Vector();
    
    /** Whether or not this class has been initialized yet. */
    private static boolean initialized = false;
    
    /** A monitor used for controlling initialization. */
    private static Object initializedLock = new Object();
    
    
    /**************************************************************************
     * 
     * 
     * Methods
     * 
     *************************************************************************/
    /** Initializes the Image Utilities if it has not yet been initialized. */
    public static void initialize(boolean includeQuickTime) {
        // Only the check is guarded; the flag is set in the finally block. Two callers arriving
        // before the first finishes can both run the set-up below. addImageToolkits skips any
        // class name it has already started, so the toolkit list does not get duplicates.
        synchronized(initializedLock) {
            if (initialized) return;
            System.out.println("Image Utilities starting init");
        }
        try {
            
            // Start time for the debug timing message printed once the toolkits are loaded.
            long startTime = System.currentTimeMillis();
            com.t4l.swing.SplashScreen.setDisplayText(strings.get("ImageUtilities.InitializingImageToolkits"));
            java.util.Vector toolkitClasses = new java.util.Vector();
            // Order matters. Each name is appended, and every lookup loop walks the toolkit list
            // from the end. So toolkits listed later here are tried first, and the QuickTime
            // toolkit is tried last.
            if (includeQuickTime) toolkitClasses.add("com.t4l.image.QTImageToolkit");
            toolkitClasses.add("com.t4l.image.PngImageToolkit");
            toolkitClasses.add("com.t4l.image.JpegImageToolkit");
            toolkitClasses.add("com.t4l.image.BmpImageToolkit");
            toolkitClasses.add("com.t4l.image.JimiJpegImageToolkit");
            // Add PICT Image Toolkit.
            toolkitClasses.add("com.t4l.image.PictImageToolkit");
            
            // Add a TiffImageToolkit.
            if (com.t4l.OSTricks.usingMac && QTMiddleMan.isQTJavaWorking() && includeQuickTime) toolkitClasses.add("com.t4l.image.QTTiffImageToolkit");
            else if (com.t4l.Misc.getJavaVersion() > 1.3) toolkitClasses.add("com.t4l.image.TiffImageToolkit");
            else if (includeQuickTime) toolkitClasses.add("com.t4l.image.QTTiffImageToolkit");
            
            // Only one TIFF toolkit is chosen above. The QuickTime TIFF toolkit is used on the Mac
            // when QuickTime works, the plain one on Java versions above 1.3, and otherwise the
            // QuickTime one as a fallback if QuickTime was requested.
            toolkitClasses.add("com.t4l.image.EpsImageToolkit");
            toolkitClasses.add("com.t4l.image.SVGImageToolkit");
            toolkitClasses.add("com.t4l.image.WMFImageToolkit");
            toolkitClasses.add("com.t4l.image.BasicJavaImageToolkit");
            // The GIF toolkits are appended last, so they are polled before every other toolkit
            // when reading or writing.
            toolkitClasses.add("com.t4l.image.GifImageToolkit");
            
            // Add a Gif writing toolkit
            toolkitClasses.add("com.t4l.image.SuperGifImageToolkit");
            
            // Add in the toolkits.
            addImageToolkits(toolkitClasses);
            
            // Clears the splash text set before loading, so the loading message does not stay up.
            com.t4l.swing.SplashScreen.setDisplayText("");
            
            if (Debugger.isDebugging()) System.err.println("Toolkits Initialized ("+(System.currentTimeMillis()-startTime)+" ms)");
            
            // Get the configuration info
            gc = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice().getDefaultConfiguration();
                
            // Figure out the translucent, opaque and otherwise compatible images for the
            // current video card.
            compatibleImageTable = new Hashtable();
            
            // Each 16x16 probe records which BufferedImage type the default screen configuration
            // produces for a given transparency. The table is keyed by image type, so if two
            // transparencies produce the same type, the later put wins.
            java.awt.image.BufferedImage test = gc.createCompatibleImage(16, 16, Transparency.TRANSLUCENT);
            compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.TRANSLUCENT));
            // The probe is handed to the image cache, so it can be reused by a later checkout of
            // the same size and type.
            checkinImage(test);

            test = gc.createCompatibleImage(16, 16, Transparency.OPAQUE);
            compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.OPAQUE));
            checkinImage(test);

            test = gc.createCompatibleImage(16, 16, Transparency.BITMASK);
            compatibleImageTable.put(new Integer(test.getType()), new Integer(Transparency.BITMASK));
            checkinImage(test);
            
            // Preload the file chooser (and on the Mac the file view) and report the time taken.
            Runnable runnable = new Runnable() {
                // Builds a file chooser once to warm it up and prints how long that took. On the
                // Mac it also times building the file view.
                public void run() {
                    long t = System.currentTimeMillis();
                    // Prints a stack trace only when getOS() returns 11 and debugging is on.
                    if ((OSTricks.getOS()==11) && Debugger.isDebugging()) Thread.dumpStack();
                    JFileChooser chooser = new JFileChooser(new MaskedFileSystemView());
                    long fc = System.currentTimeMillis()-t;
                    if (OSTricks.usingMac) {
                        t = System.currentTimeMillis();
                        getFileView();
                        long fv = System.currentTimeMillis()-t;
                        System.out.println("FileChooser: " + fc + "ms FileView: " + fv + "ms");
                    }
                    else System.out.println("FileChooser: " + fc + "ms");
                }
            };
            // On the Mac the preload is only queued on the event thread. On other systems it may
            // first pass through the desktop pre-scan below.
            if (OSTricks.usingMac) SwingUtilities.invokeLater(runnable);
            else {
                
                // Create the proper file chooser
                boolean runFixes = true;
                // When getOS() returns 11, try to load the VistaFileChooser class by reflection.
                // If that works, the desktop pre-scan is skipped. Any failure falls back to the
                // pre-scan.
                if (OSTricks.getOS()==11) {
                    try {
                        Class chooserClass = Class.forName("com.t4l.io.VistaFileChooser");
                        chooserClass.newInstance();
                        runFixes = false;
                    }
                    catch (Throwable t) {
                        runFixes = true;
                        if (Debugger.isDebugging()) ErrorManager.println(t);
                    }
                }
                // The pre-scan runs on its own thread so initialize() does not wait on the file
                // system.
                if (runFixes) {
                    Runnable chooserFix = new Runnable() {
                        public void run() {
                            long t = System.currentTimeMillis();
                            // Preload the shell folders of the desktop.
                            try {
                                // Lists every desktop entry through ShellFolder and also lists the
                                // contents of each folder. This fills the shell folder data before
                                // the chooser is built. Any error is ignored.
                                File file = new File(com.t4l.io.MiscIO.desktop);
                                if (file.isDirectory()) {
                                    File flist[] = file.listFiles();
                                    for (int i=0; i<flist.length; i++) {
                                        sun.awt.shell.ShellFolder shellFolder = ShellFolder.getShellFolder(flist[i]);
                                        if (shellFolder.isDirectory()) shellFolder.listFiles();
                                    }
                                }
                            }
                            catch (Throwable e) {}
                            // The chooser preload is queued on the event thread only after the
                            // pre-scan ends. Note that when the VistaFileChooser loads, the
                            // preload runnable is never run.
                            System.out.println("FileChooser Initializer: " + (System.currentTimeMillis()-t) + "ms");

                            // Now run the file chooser preload.
                            try { SwingUtilities.invokeLater(runnable); }
                            catch (Exception e) {}
                        }
                    };
                    (new Thread(chooserFix, "FileChooser Initializer")).start();
                }
                
            }
        }
        catch (Throwable t) { ErrorManager.println(t); }
        finally { synchronized(initializedLock) { initialized = true; } }
    } // end initialize()


    /** Tracks which toolkits have started being initialized already. */
    private static java.util.Set startedInitialization = new java.util.HashSet();


    /**
     * Adds the list of image toolkits to the list of eligible images toolkits
     * using reflection.
     */
    private static void addImageToolkits(List toolkitClasses) {
        // Builds a comma list of the short names of the classes that loaded. For example,
        // "PngImageToolkit, GifImageToolkit" is printed with " added successfully." after it.
        String names = "";
        boolean foundOne = false;
        for (int i=0; i<toolkitClasses.size(); i++) {
            String className = (String)toolkitClasses.get(i);
            synchronized(startedInitialization) {
                // A class name is marked as started before loading is tried. A name that failed
                // once is therefore never tried again on a later call.
                if (startedInitialization.contains(className)) continue;
                startedInitialization.add(className);
            }
            boolean added = addImageToolkit(className);
            if (added) {
                foundOne = true;
                className = className.substring(className.lastIndexOf(".") + 1);
                names += className + ", ";
            }
        }
        if (foundOne) {
            // Cuts off the trailing ", " left by the last name.
            names = names.substring(0, names.lastIndexOf(", "));
            System.out.println(names + " added successfully.");
        }
        else System.out.println("No image toolkits were added.");
    } // end addImageToolkits()


    
    /** Returns only those of the given types that an installed toolkit can write. */
    public static String[] isolateWriteableTypes(String[] types) {
        // Keeps the order of the input. For example, {"png","xyz","gif"} gives {"png","gif"} when
        // only "xyz" has no writer. The result may be empty.
        String[] copy = new String[types.length];
        int ctr = 0;
        for (int i=0; i<types.length; i++) {
            if (supportsWritingFileType(types[i])) {
                copy[ctr] = types[i];
                ctr++;
            }
            else copy[i] = null;
        }
        String[] result = new String[ctr];
        System.arraycopy(copy, 0, result, 0, result.length);
        return result;
    } // end isolateWriteableTypes()
    
    
    /** Returns true if the toolkit can write this file type. */
    public static boolean supportsWritingFileType(ImageToolkit toolkit, String type) {
        // The match ignores case. Null or empty types never match.
        if (type==null || type.length()==0) return false;
        type = type.toLowerCase();
        String fileTypes[] = toolkit.getWriteableFileTypes();
        for (int j=0; j<fileTypes.length; j++) {
            if (fileTypes[j].toLowerCase().equals(type)) {
                return true;
            }
        }
        return false;
    } // end supportsWritingFileType()


    /** Returns true if the toolkit can read this  file type. */
    public static boolean supportsReadingFileType(ImageToolkit toolkit, String type) {
        // The match ignores case. Null or empty types never match.
        if (type==null || type.length()==0) return false;
        type = type.toLowerCase();
        String fileTypes[] = toolkit.getReadableFileTypes();
        for (int j=0; j<fileTypes.length; j++) {
            if (fileTypes[j].toLowerCase().equals(type)) {
                return true;
            }
        }
        return false;
    } // end supportsReadingFileType()


    /** Returns true if at least one installed toolkit can read this file type. */
    public static boolean supportsReadingFileType(String type) {
        // Checks the lowercase set of readable types that is filled as toolkits are added. Unlike
        // the writing check, it does not poll the toolkits.
        if (type==null || type.length()==0) return false;
        type = type.toLowerCase();
        if (readableTypes.contains(type)) return true;
        else return false;
    } // end supportsReadingFileType()


    /** Returns true if at least one installed toolkit can write this file type. */
    public static boolean supportsWritingFileType(String type) {
        // Polls every installed toolkit each time and ignores case.
        if (type==null || type.length()==0) return false;
        type = type.toLowerCase();
        for (int i=0; i<toolkits.size(); i++) {
            String array[] = ((ImageToolkit)toolkits.get(i)).getWriteableFileTypes();
            for (int j=0; j<array.length; j++) {
                if (array[j].toLowerCase().equals(type)) {
                    return true;
                }
            }
        }
        return false;
    } // end supportsWritingFileType()


    /** Adds a toolkit to the list of image toolkits used to read images. */
    public static void addImageToolkit(ImageToolkit toolkit) { addImageToolkit(toolkit, true); }


    /** Tries to add an image toolkit by its class name using reflection. */
    private static boolean addImageToolkit(String className) {
        // The class must have a public no-argument constructor. Any failure to load or build it
        // returns false. Errors are logged except for class names containing "svg", whose failure
        // is silent.
        try {
            Class toolkitClass = Class.forName(className);
            ImageToolkit toolkit = (ImageToolkit)toolkitClass.newInstance();
            addImageToolkit(toolkit);
            return true;
        }
        catch(Throwable t) {
            if (className!=null && className.toLowerCase().indexOf("svg")==-1) ErrorManager.println(t);
            return false;
        }        
    } // end addImageToolkit()


    /** Adds a toolkit to the list of image toolkits used to read images. */
    public static void addImageToolkit(ImageToolkit toolkit, boolean addToTopOfStack) {
        // true appends the toolkit, which makes it the first one tried, because the loops walk the
        // list from the end. false inserts it at index 0, which makes it the last one tried. Its
        // readable types join the shared lowercase set either way.
        synchronized(toolkits) {
            if (addToTopOfStack) toolkits.add(toolkit);
            else toolkits.insertElementAt(toolkit, 0);
            String[] types = toolkit.getReadableFileTypes();
            for (int i=0; i<types.length; i++) {
                readableTypes.add(types[i].toLowerCase());
            }
        }
    } // end addImageToolkit()


    /** Gets a String[] of all the readable file types. */
    public static String[] getReadableFileTypes() {
        // The set is a TreeSet, so the result is in sorted lowercase order.
        return (String[])readableTypes.toArray(new String[readableTypes.size()]);
    } // end getReadableFileTypes()


    /** Gets the writeable file types. */
    public static String[] getWriteableFileTypes() {
        // Unlike getReadableFileTypes, these types come back sorted in uppercase, with duplicates
        // across toolkits merged.
        java.util.TreeSet set = new java.util.TreeSet();
        for (int i=0; i<toolkits.size(); i++) {
            String types[] = ((ImageToolkit)toolkits.get(i)).getWriteableFileTypes();
            for (int j=0; j<types.length; j++) {
                set.add(types[j].toUpperCase());
            }
        }
        return (String[])set.toArray(new String[set.size()]);
    } // end getWriteableFileTypes()


    /** Gets a String[] of all the readable mime types. */
    public static String[] getReadableMimeTypes() {
        String[] fileTypes = getReadableFileTypes();
        return convertFileTypesToMimeTypes(fileTypes);
    } // end getReadableMimeTypes()




    /** Gets the writeable mime types. */
    public static String[] getWriteableMimeTypes() {
        // The writeable types arrive in uppercase. The mapping in convertFileTypesToMimeTypes
        // compares case-sensitively, so they are turned to lowercase first.
        String[] fileTypes = getWriteableFileTypes();
        for (int i=0; i<fileTypes.length; i++) fileTypes[i] = fileTypes[i].toLowerCase();
        return convertFileTypesToMimeTypes(fileTypes);
    } // end getWriteableMimeTypes()




    /** Converts a mime type to its file type counterpart, or null if it can't be mapped. */
    public static String convertMimeTypeToFileType(String mime) {
        // Prefix checks run in order, and every specific "image/x-" entry must stay above the
        // generic "image/x-" branch. A null mime throws a NullPointerException.
        if (mime.startsWith("image/florian")) return "flo";
        else if (mime.startsWith("image/g3fax")) return "g3";
        else if (mime.startsWith("image/x-cmu-raster")) return "ras";
        else if (mime.startsWith("image/x-xbitmap")) return "xbm";
        else if (mime.startsWith("image/x-xpixmap")) return "xpm";
        else if (mime.startsWith("image/x-xwindowdump")) return "xwd";
        else if (mime.startsWith("image/x-portable-anymap")) return "pnm";
        else if (mime.startsWith("image/x-portable-bitmap")) return "pbm";
        else if (mime.startsWith("image/x-portable-graymap")) return "pgm";
        else if (mime.startsWith("image/x-quicktime")) return "qtif";
        else if (mime.startsWith("image/x-jg")) return "art";
        else if (mime.startsWith("image/x-icon")) return "ico";
        else if (mime.startsWith("image/x-dwg")) return "dxf";
        else if (mime.startsWith("image/jutvision")) return "jut";
        else if (mime.startsWith("image/vasa")) return "mcf";
        else if (mime.startsWith("image/naplps")) return "nap";
        else if (mime.startsWith("image/x-niff")) return "nif";
        else if (mime.startsWith("image/x-")) {
            // Keeps only the leading letters after "image/x-". For example, "image/x-foo2; q=1"
            // gives "foo". A subtype that starts with a non-letter gives "".
            StringBuffer sb = new StringBuffer();
            mime = mime.substring("image/x-".length());
            int ctr=0;
            while (ctr < mime.length() && Character.isLetter(mime.charAt(ctr))) sb.append(mime.charAt(ctr++));
            return sb.toString();
        }
        else if (mime.startsWith("image/")) {
            // Same rule for other "image/" types. For example, "image/svg+xml" gives "svg" and
            // "image/png" gives "png".
            StringBuffer sb = new StringBuffer();
            mime = mime.substring("image/".length());
            int ctr=0;
            while (ctr < mime.length() && Character.isLetter(mime.charAt(ctr))) sb.append(mime.charAt(ctr++));
            return sb.toString();
        }
        else System.err.println("ImageUtilities could not map the mime type \"" + mime + "\" to a specific file suffix.");
        // Returned for any mime that does not start with "image/".
        return null;
    } // end convertMimeTypeToFileType()
    
    

    /**
     * Converts separate file types to their mime type counterparts.
     * @param   fileTypes
     * @return  String[]
     */
    public static String[] convertFileTypesToMimeTypes(String[] fileTypes) {
        // The comparison is exact and case-sensitive. Several suffixes can map to one mime, for
        // example jpg, jpe, jpeg and jfif all give "image/jpeg". The TreeSet removes the
        // duplicates and sorts the result.
        java.util.TreeSet set = new java.util.TreeSet();
        for (int i=0; i<fileTypes.length; i++) {
            if (fileTypes[i].equals("gif")) set.add("image/gif");
            else if (fileTypes[i].equals("jpeg")||
                     fileTypes[i].equals("jpe") ||
                     fileTypes[i].equals("jpg") ||
                     fileTypes[i].equals("jfif")) set.add("image/jpeg");
            else if (fileTypes[i].equals("bm") || fileTypes[i].equals("bmp")) set.add("image/bmp");
            else if (fileTypes[i].equals("ief") || fileTypes[i].equals("iefs")) {
                set.add("image/ief");
            }
            else if (fileTypes[i].equals("pic")||fileTypes[i].equals("pict")) set.add("image/pict");
            else if (fileTypes[i].equals("fif")) set.add("image/fif");
            else if (fileTypes[i].equals("flo")) set.add("image/florian");
            else if (fileTypes[i].equals("g3")) set.add("image/g3fax");
            else if (fileTypes[i].equals("tiff")||fileTypes[i].equals("tif")) {
                set.add("image/tiff");
            }
            else if (fileTypes[i].equals("ras")) set.add("image/x-cmu-raster");
            else if (fileTypes[i].equals("xbm")) set.add("image/x-xbitmap");
            else if (fileTypes[i].equals("xpm")) set.add("image/x-xpixmap");
            else if (fileTypes[i].equals("xwd")) set.add("image/x-xwindowdump");
            else if (fileTypes[i].equals("pnm")) set.add("image/x-portable-anymap");
            else if (fileTypes[i].equals("pbm")) set.add("image/x-portable-bitmap");
            else if (fileTypes[i].equals("pgm")) set.add("image/x-portable-graymap");
            else if (fileTypes[i].equals("qif") || fileTypes[i].equals("qtif")||
                     fileTypes[i].equals("qti")) set.add("image/x-quicktime");
            else if (fileTypes[i].equals("art")) set.add("image/x-jg");
            else if (fileTypes[i].equals("ico")) set.add("image/x-icon");
            else if (fileTypes[i].equals("dxf")) set.add("image/x-dwg");
            else if (fileTypes[i].equals("jut")) set.add("image/jutvision");
            else if (fileTypes[i].equals("mcf")) set.add("image/vasa");
            else if (fileTypes[i].equals("pct")) set.add("image/x-pict");
            else if (fileTypes[i].equals("nap") || fileTypes[i].equals("naplps")) set.add("image/naplps");
            else if (fileTypes[i].equals("nif")) set.add("image/x-niff");
            else set.add("image/x-" + fileTypes[i]);
        }
        return (String[])set.toArray(new String[set.size()]);
    } // end convertFileTypesToMimeTypes()
    
    
    
    public static String writeImage(java.awt.image.BufferedImage fullImage, java.io.File dest, String suffix, String settings) {
        // Wraps the image so the Paintable writer handles it.
        return writeImage(
            new BufferedImagePaintable(fullImage), dest, suffix, settings
        );
    } // end writeImage()



    /** Outputs an image to the file specified with the preferred image tool kit. */
    public static String writeImage(Paintable fullImage, java.io.File dest, String suffix, String settings) {
        // Returns null on success, or else an error message. The message is the one from the last
        // toolkit that tried, or the default below if none did.
        initialize(false);
        // Try to output the image in a way that works well
        String lastError = "None of the available image toolkits could write this image.";
        // First pass: walk from the most recently added toolkit down, using only those that both
        // write this suffix and report it as editable.
        for (int i=toolkits.size()-1; i>=0; i--) {
            try {
                ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
                if (!supportsWritingFileType(toolkit, suffix)) continue;
                if(!toolkit.isEditable(suffix)) continue;
                long time = System.currentTimeMillis();
                // A non-null return is that toolkit's error message. The next toolkit is then
                // tried, and the message is kept in case all fail.
                lastError = toolkit.writeImage(fullImage, dest, suffix, settings);
                time = System.currentTimeMillis() - time;
                if (lastError!=null) {
                    continue;
                }
                if (imageOutput) System.out.println(
                  toolkit.getClass().getName() + " wrote image to file \"" + dest.getAbsolutePath()+"\" in the first pass.  width = "+fullImage.getWidth()+
                  " height = "+fullImage.getHeight()+" time = "+time+" ms"
                );
                return null;
            }
            catch (UnsupportedOperationException e) {}
            catch (Throwable t) {
                System.err.println(
                    "The following error occurred when the toolkit \"" + toolkits.elementAt(i).getClass().getName()+"\" "+
                    "tried to write a \""+suffix+"\" image."
                );
                ErrorManager.println(t);
            }
        }
        
        // Second pass: any toolkit that can write the suffix, editable or not. Editable toolkits
        // that failed in the first pass are tried again here.
        for (int i=toolkits.size()-1; i>=0; i--) {
            try {
                ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
                if (!supportsWritingFileType(toolkit, suffix)) continue;
                long time = System.currentTimeMillis();
                lastError = toolkit.writeImage(fullImage, dest, suffix, settings);
                time = System.currentTimeMillis() - time;
                if (lastError!=null) continue;
                if (imageOutput) System.out.println(
                  toolkit.getClass().getName() + " wrote image to file \"" + dest.getAbsolutePath()+"\" in the second pass.  width = "+fullImage.getWidth()+
                  " height = "+fullImage.getHeight()+" time = "+time+" ms"
                );
                return null;
            }
            catch (UnsupportedOperationException e) {}
            catch (Throwable t) {
                System.err.println(
                    "The following error occurred when the toolkit \"" + toolkits.elementAt(i).getClass().getName()+"\" "+
                    "tried to write a \""+suffix+"\" image."
                );
                ErrorManager.println(t);
            }
        }
        
        // Reached only when both passes fail.
        return lastError;
    } // end writeImage()

    
    /** Returns true if the image has a color that isn't opaque or totally transparent. */
    public static boolean isPartiallyTransparent(java.awt.image.BufferedImage bi) {
        // TYPE_INT_RGB has no alpha channel, so it is reported as not transparent without looking
        // at the pixels.
        if (bi.getType()==java.awt.image.BufferedImage.TYPE_INT_RGB) return false;
        if (bi.getType()==java.awt.image.BufferedImage.TYPE_INT_ARGB) {
            // The pixel array is borrowed from Closet and handed back before returning.
            int[] pixels = Closet.getIntArray(bi.getWidth()*bi.getHeight());
            bi.getRaster().getDataElements(0, 0, bi.getWidth(), bi.getHeight(), pixels);
            boolean allNegativeOnes = true;
            boolean ret = false;
            for (int i=0; i<pixels.length; i++) {
                int alpha = pixels[i]>>24;
                if (alpha == -1 && allNegativeOnes) continue;
                // The shift keeps the sign, so opaque is -1 and fully transparent is 0.
                if (alpha != -1 && alpha != 0) {
                    ret = true;
                    break;
                }
                allNegativeOnes = false;
            }
            Closet.putIntArray(pixels);
            return ret;
        }
        String errmsg = null;
        // Other image types are read through a PixelGrabber. A failed or interrupted grab throws a
        // RuntimeException.
        PixelGrabber grabber = new PixelGrabber(bi, 0, 0, bi.getWidth(), bi.getHeight(), false);
        try { if (!grabber.grabPixels()) errmsg = "Can't grab pixels from image."; }
        catch (InterruptedException e) { errmsg = "Interrupted grabbing pixels from image."; }
        if (errmsg != null) {
            throw new RuntimeException("ImageUtilities: " + errmsg);
        }
        boolean allNegativeOnes = true;
        Object obj = grabber.getPixels();
        if (obj instanceof int[]) {
            // Handle the 32 bit case
            int[] pixels = (int[])obj;
            for (int i=0; i<pixels.length; i++) {
                int alpha = pixels[i]>>24;
                if (alpha == -1 && allNegativeOnes) continue;
                if (alpha != -1 && alpha != 0) return true;
                allNegativeOnes = false;
            }
            Closet.putIntArray(pixels);
            return false;
        }
        else if (obj instanceof byte[]) {
            // Byte pixel data is rejected instead of guessed at.
            throw new RuntimeException("isPartiallyTransparent() doesn't know how to work with byte-based images.  Only int-based images are supported.");
        }
        throw new RuntimeException("isPartiallyTransparent() could not recognize the format of the image.  Type \"" + obj.getClass().getName() + "\" is not supported.");
    } // end isPartiallyTransparent()
    


   /** Returns true if the image file can be read. */
    public static boolean accepts(java.io.File file) { return supportsReadingFileType(MiscIO.getFileType(file, true)); }


    /** Returns true if the image file at this url can be read. */
    public static boolean accepts(java.net.URL url) { return supportsReadingFileType(MiscIO.getFileType(url, true)); }
    
    
    
    /** Creates a filename filter that reflects the readable file types. */
    public static FilenameFilter getFilenameFilter() {
        // When getOS() returns something other than 11, the filter is built once and checks the
        // live readable-type set for each name, so toolkits added later are honoured.
        initialize(false);
        
        // By default, we look for the simplest thing possible.
        if (OSTricks.getOS()!=11) {
            if (imageFilenameFilter==null) {
                imageFilenameFilter = new FilenameFilter() {
                    public boolean accept(java.io.File dir, String name) {
                        File file = new File(dir, name);
                        String fileType = MiscIO.getFileType(file, true);
                        boolean accepted = supportsReadingFileType(fileType);
                        return accepted;
                    }
                };
            } // end if
            // When getOS() returns 11, a new suffix filter is built on every call from a copy of
            // the types readable at that moment.
            return imageFilenameFilter;
        }
        else return new com.t4l.io.SuffixFileFilter((String[])readableTypes.toArray(new String[readableTypes.size()]));
    } // end getFilenameFilter()
    private static FilenameFilter imageFilenameFilter;
    
    
    
    public static String writeImage(BufferedImage fullImage, java.io.OutputStream os, String suffix) {
        // Saves the user's JPEG and GIF export preferences, forces fixed values for this one
        // write, and restores the saved values afterwards. Other code reading these preferences
        // during the write sees the forced values.
        float jpegCompression = PreferenceManager.roaming.getFloat("jpegimagetoolkit.jpegFrameExport.compression", 80f);
        
        PreferenceManager.roaming.setFloat(
            "jpegimagetoolkit.jpegFrameExport.compression", 80f
        );
        
        int colors = PreferenceManager.roaming.getInt("gifimagetoolkit.gifFrameExport.colors", 256);
        boolean grayscale = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.grays", false);
        boolean basic = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.basic", false);
        boolean diffusion = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.diffusion", false);
        boolean transparent = PreferenceManager.roaming.getBoolean("gifimagetoolkit.gifFrameExport.transparency", true);
        
        PreferenceManager.roaming.setInt("gifimagetoolkit.gifFrameExport.colors", 256);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.grays", false);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.basic", false);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.diffusion", false);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency", true);

        // The settings argument is null, so the toolkits read the forced preferences set above.
        String ret = writeImage(fullImage, os, suffix, null);
        PreferenceManager.roaming.setFloat(
            "jpegimagetoolkit.jpegFrameExport.compression", jpegCompression
        );
        
        PreferenceManager.roaming.setInt("gifimagetoolkit.gifFrameExport.colors", colors);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.grays", grayscale);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.basic", basic);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.diffusion", diffusion);
        PreferenceManager.roaming.setBoolean("gifimagetoolkit.gifFrameExport.transparency", transparent);
        return ret;
    } // end writeImage()



    /** Outputs an image to the stream specified with the preferred image tool kit. */
    public static String writeImage(java.awt.image.BufferedImage fullImage, java.io.OutputStream os, String suffix, String settings) {
        // Wraps the image so the Paintable writer handles it.
        return writeImage(
            new BufferedImagePaintable(fullImage),
            os, suffix, settings
        );
    } // end writeImage()




    /** Outputs an image to the stream specified with the preferred image tool kit. */
    public static String writeImage(Paintable fullImage, java.io.OutputStream os, String suffix, String settings) {
        // Try to output the image in a way that works well
        initialize(false);
        // Same two-pass rule as the file version: editable toolkits first, then any writer.
        // Returns null on success or the last error message.
        String lastError = "None of the available image toolkits could write this image.";
        for (int i=toolkits.size()-1; i>=0; i--) {
            try {
                ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
                // Debug output shows, for each toolkit polled, whether it can write the suffix and
                // whether it is editable.
                if (imageOutput) System.out.println("Polling ImageToolkit for \"" + suffix + "\": " + toolkit.getClass().getName());
                if (imageOutput) System.out.println("    " + supportsWritingFileType(toolkit, suffix) + " && " + toolkit.isEditable(suffix));
                if (!supportsWritingFileType(toolkit, suffix)) continue;
                if(!toolkit.isEditable(suffix)) continue;
                long time = System.currentTimeMillis();
                lastError = toolkit.writeImage(fullImage, os, suffix, settings);
                time = System.currentTimeMillis() - time;
                if (lastError!=null) continue;
                if (imageOutput) System.out.println(
                  toolkit.getClass().getName()+" wrote image in the first pass.  width = "+fullImage.getWidth()+
                  " height = "+fullImage.getHeight()+" time = "+time+" ms"
                );
                return null;
            }
            catch (UnsupportedOperationException e) {}
            catch (Throwable t) {
                System.err.println(
                    "The following error occurred when the toolkit \"" + toolkits.elementAt(i).getClass().getName()+"\" " + 
                    "tried to write a \""+suffix+"\" image."
                );
                ErrorManager.println(t);
            }
        }

        for (int i=toolkits.size()-1; i>=0; i--) {
            try {
                ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
                if (!supportsWritingFileType(toolkit, suffix)) continue;
                long time = System.currentTimeMillis();
                lastError = toolkit.writeImage(fullImage, os, suffix, settings);
                time = System.currentTimeMillis() - time;
                if (lastError!=null) continue;
                if (imageOutput) System.out.println(
                  toolkit.getClass().getName()+" wrote image in the second pass.  width = "+fullImage.getWidth()+
                  " height = "+fullImage.getHeight()+" time = "+time+" ms"
                );
                return null;
            }
            catch (UnsupportedOperationException e) {}
            catch (Throwable t) {
                System.err.println(
                    "The following error occurred when the toolkit \"" +toolkits.elementAt(i).getClass().getName()+"\" "+
                    "tried to write a \""+suffix+"\" image."
                );
                ErrorManager.println(t);
            }
        }

        return lastError;
    } // end writeImage()




    /** Gets the preferred toolkit. */
    public static ImageToolkit getPreferredToolkit(String suffix) {
        // Prefers the newest toolkit that both writes and can edit the suffix. Otherwise returns
        // the newest toolkit that only writes it. Returns null if none do.
        initialize(false);
        // First go through all the toolkits in reverse order.
        for (int i=toolkits.size()-1; i>=0; i--) {
            ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
            if (!supportsWritingFileType(toolkit, suffix)) continue;
            if(!toolkit.isEditable(suffix)) continue;
            return toolkit;
        } // end for

        // If no editable toolkit was found, go through all
        // the toolkits in reverse order again and report back
        // any toolkit that can write the type.
        for (int i=toolkits.size()-1; i>=0; i--) {
            ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
            if (!supportsWritingFileType(toolkit, suffix)) continue;
            return toolkit;
        } // end for

        return null;
    } // end getPreferredToolkit()




    /** Returns true if any toolkit can edit this file type. */
    public static boolean isFileTypeEditable(String suffix) {
        // Only isEditable is asked. A toolkit that cannot write the suffix can still make this
        // true.
        initialize(false);
        // First go through all the toolkits in reverse order.
        for (int i=toolkits.size()-1; i>=0; i--) {
            ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
            if(toolkit.isEditable(suffix)) return true;
        } // end for
        return false;
    } // end isFileTypeEditable()




    /** Gets properties used to write the file type to a file. */
    public static void editFileType(String suffix, String settings, JFrame host) {
        initialize(false);
        // First go through all the toolkits in reverse order.
        for (int i=toolkits.size()-1; i>=0; i--) {
            // The first editable toolkit found from the end of the list shows its options dialog.
            // No other toolkit is asked.
            ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
            if(toolkit.isEditable(suffix)) {
                if (imageOutput) System.out.println(toolkit.getClass().getName() + " used to edit file type.");
                toolkit.editFileType(suffix, settings, host);
                return;
            }
        } // end for
        System.err.println("No toolkits were able to edit \"" + suffix + "\" options.");
    } // end editFileType()




    /** Loads an image using any of the available toolkits. */
    public static Image createImage(String fileName) {
        initialize(false);
        // An existing file takes precedence. Only a path that does not exist is parsed as a URL.
        File test = new File(fileName);
        if (!test.exists()) {
            try {
                URL url = new URL(fileName);
                return createImage(url);
            }
            catch (MalformedURLException e) {
                // A name that is neither an existing file nor a valid URL throws a
                // RuntimeException.
                throw new RuntimeException("Unable to locate the file/URL: \"" + fileName + "\".");
            }
        }
        else return createImage(test);
    } // end createImage()


    /** Loads an image using any of the available toolkits. */
    public static Image createImage(java.io.File f) {
        initialize(false);
        // Returns null for a null file, a missing file or a directory.
        if (f==null || !f.exists() || f.isDirectory()) return null;
        String suffix = MiscIO.getFileType(f, true);
        // Every toolkit is asked regardless of the suffix. A toolkit that returns null or throws
        // UnsupportedOperationException is passed over without logging.
        for (int i=toolkits.size()-1; i>=0; i--) {
            ImageToolkit toolkit = (ImageToolkit)toolkits.get(i);
            try {
                Image image = toolkit.createImage(f, suffix);
                if (image==null) continue;
                if (imageOutput) System.out.println(toolkit.getClass().getName()+" used to read file \""+f+"\"");
                return image;
            }
            catch (UnsupportedOperationException e) {}
            catch (Throwable t) {
                System.err.println(
                    "The following error occurred when the toolkit \"" + toolkits.elementAt(i).getClass().getName()+"\" "+
                    "tried to load an image from the file \""+f.getName()+"\":"
                );
                ErrorManager.println(t);
            }
        }
        return null;
    } // end createImage()



    /** Copies an existing image into a new image. */
    public static BufferedImage copy(BufferedImage bi) {
        // Always copies into a TYPE_INT_ARGB image taken from the image cache. The caller should
        // check it back in when done.
        int type = bi.getType();
        if (type==BufferedImage.TYPE_CUSTOM) type = BufferedImage.TYPE_INT_ARGB;
        
        BufferedImage copied = checkoutImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
        
        // Copy the image data.
        Graphics2D g2 = copied.createGraphics();
        g2.drawImage(bi, 0, 0, null);
        g2.dispose();
        
        // Return the reply
        return copied;
    } // end copy()
    
    /** Gets a BufferedImage from a file name or URL. */
    public static BufferedImage getBufferedImage(String fileName, boolean useCaching) {
        File file = new File(fileName);
        // An existing file takes precedence over reading the name as a URL. Returns null if the
        // name is neither.
        if (file.exists()) return getBufferedImage(file, useCaching);
        
        try {
            URL url = new URL(fileName);
            return getBufferedImage(url, useCaching);
        }
        catch (MalformedURLException e) {}
        return null;
    } // end getBufferedImage()
    
    /** Gets a BufferedImage from a URL. */
    public static BufferedImage getBufferedImage(URL url) { return getBufferedImage(url, false); }

    /** Gets a BufferedImage from a file name or URL. */
    public static BufferedImage getBufferedImage(String image) { return getBufferedImage(image, false); }
    
    /** Gets a BufferedImage from a file. */
    public static BufferedImage getBufferedImage(File file) { return getBufferedImage(file, false); }
    
    /** Gets a BufferedImage from a URL. */
    public static BufferedImage getBufferedImage(URL url, boolean useCaching) {
        // The cache lookup and store only happen when useCaching is true. Otherwise a new image is
        // decoded each time.
        if (url==null) throw new NullPointerException("No url was provided.");
        BufferedImage bi = null;

        // Only look in the image cache if needed.
        if (useCaching) {
            bi = (BufferedImage)bufferedImages.get(url);
            if (bi!=null) return bi;
        }

        // Create the image if nothing was found.
        bi = createBufferedImage(getImage(url, useCaching));

        // Cache it if needed.
        if (useCaching) bufferedImages.put(url, bi);

        // Return the reply.
        return bi;
    } // end  getBufferedImage()

    /* This hash table tracks at what time an image file was last modified. */
    private static Hashtable modificationTable = new Hashtable();


    /** Gets a BufferedImage from a file, dropping a cached copy if the file has changed. */
    public static BufferedImage getBufferedImage(File file, boolean useCaching) {
        // A file whose modification time is newer than the one recorded for it is dropped from the
        // BufferedImage and Image caches, so it is read again.
        try {
            URI uri = file.toURI();
            URL url = uri.toURL();
            // If this image has changed, remove it from the cache.
            if (modificationTable.containsKey(file)) {
                Long modified = (Long)modificationTable.get(file);
                if (file.lastModified()>modified.longValue()) {
                    bufferedImages.remove(url);
                    images.remove(url);
                }
            }

            // Get the image
            BufferedImage bi = getBufferedImage(url, useCaching);

            // Add it to the modification table.
            modificationTable.put(file, new Long(file.lastModified()));

            return bi;
        }
        catch (MalformedURLException e) {
            ErrorManager.println(e);
            return null;
        }
        catch (RuntimeException e) {
            ErrorManager.println(e);
            // Any runtime failure during decoding is logged and rethrown as a message naming the
            // file.
            throw new UserFriendlyException(
                strings.get("ImageUtilities.UnsupportedFileError1")+file.getName()+strings.get("ImageUtilities.UnsupportedFileError2")
            );
        }
    } // end  getBufferedImage()
    
    

    /** Converts an image into a BufferedImage.  If the image is already a BufferedImage, the original object is returned. */
    public static BufferedImage createBufferedImage(RenderedImage renderedImage) {
        // If the Image is a BufferedImage, we're done.
        if (renderedImage instanceof BufferedImage) {
            // A BufferedImage is returned as the same object, after being premultiplied in place.
            BufferedImage bi = (BufferedImage)renderedImage;
            coerceImage(bi);
            return bi;
        }

        // Grab the WritableRaster and properties from the RenderedImage.
        Hashtable hashtable = new Hashtable();
        WritableRaster raster;
        if (renderedImage.getData() instanceof WritableRaster) {
            // getData may return a copy. Only a non-writable raster is copied into a new writable
            // one.
            raster = (WritableRaster)renderedImage.getData();
        }
        else {
            raster = renderedImage.getData().createCompatibleWritableRaster();
            raster.setDataElements(0, 0, renderedImage.getData());
        }
        // Carries the image properties over to the new BufferedImage.
        String[] keys = renderedImage.getPropertyNames();
        for (int i=0; i<keys.length; i++) {
            hashtable.put(
                keys[i],
                renderedImage.getProperty(keys[i])
            );
        }

        // Create the new BufferedImage.
        BufferedImage bi = new BufferedImage(
            renderedImage.getColorModel(),
            raster,
            false,
            hashtable
        );
        
        coerceImage(bi);

        // Return the reply.
        return bi;
    } // end createBufferedImage()
    


    /** Creates a BufferedImage from image data of the expected file type. */
    public static BufferedImage createBufferedImage(byte[] array, String expectedFileType) {
        // Generate the Image
        Image image = createImage(array, expectedFileType);
        
        // Convert the image to a BufferedImage
        BufferedImage bi = createBufferedImage(image);

        // Return the reply
        return bi;
    } // end createBufferedImage()



    /** Clears the image to full transparency. */
    public static void clearImage(BufferedImage bi) {
        // Get the Graphics2D
        Graphics2D g = bi.createGraphics();
        
        // Clear the image.
        g.setComposite(AlphaComposite.Clear);
        // The Clear composite zeroes every pixel, including alpha, whatever the current colour.
        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
        
        // Free the Graphics2D
        g.dispose();
    } // end clearImage()




    /** Clears the image with the specified color. */
    public static void clearImage(BufferedImage bi, Color c) {
        // The pixel array is borrowed from Closet. It must be at least width*height long, because
        // setRGB reads that many values.
        int[] array = Closet.getIntArray(bi.getWidth() * bi.getHeight());
        int value = c.getRGB();
        for (int i=0; i<array.length; i++) array[i] = value;
        bi.setRGB(0, 0, bi.getWidth(), bi.getHeight(), array, 0, bi.getWidth());
        Closet.putIntArray(array);
    } // end clearImage()




    


    /** Downloads an image from the given address. */
    public static Image downloadImage(String address, FeedbackMonitor monitor) throws Exception {
        // A malformed address throws MalformedURLException before anything is read.
        Image image = downloadImage(new URL(address), monitor);
        return image;
    } // end downloadImage()



    




    /** Downloads an image from the given URL. */
    public static Image downloadImage(URL url, FeedbackMonitor monitor) throws Exception {
        // Returns null instead of throwing when the download or decode fails; the error is logged.
        if (url==null) throw new NullPointerException("The URL provided in a call to downloadImage() was null.");
        Image image = null;
        try {
            // Handle the case of a File in the temp directory
            try {
                String str = url.toString();
                // A file: URL that points at a temp file is read directly from disk, without
                // downloading. Errors in this shortcut are ignored and the download path below is
                // used.
                if (str.startsWith("file:")) {
                    str = str.substring("file:".length());
                    if (str.startsWith("\\")) str = str.substring(0);
                    File file = new File(str);
                    if (FileManager.isTempFile(file))
                        image = createImage(file);
                }
            }
            catch (Exception e) {}

            // The suffix of the URL is passed as the expected type, so toolkits claiming it are
            // tried first.
            if (image==null) image = createImage(
                com.t4l.io.MiscIO.download(url, monitor), 
                com.t4l.io.MiscIO.getSuffix(url.toString(), false)
            );
        }
        catch (Exception e) {
            ErrorManager.println(e);
        }
        if (image!=null && imageOutput) {
            System.out.println(" ... successfully downloaded \"" + url + "\"");
        }
        return image;
    } // end downloadImage()






    /** Creates a BufferedImage from a file. */
    public static BufferedImage createBufferedImage(java.io.File file) {
        if (file==null) throw new NullPointerException("The file provided in a call to createBufferedImage() was null.");
        // Any failure, including a null image from the toolkits, becomes a RuntimeException naming
        // the file.
        try { return createBufferedImage(createImage(file)); }
        catch (Exception e) { throw new RuntimeException(strings.get("ImageUtilities.UnsupportedFileError", file.getName())); }
    } // end createBufferedImage()





    /** Creates a BufferedImage from a url. */
    public static BufferedImage createBufferedImage(java.net.URL url) { return createBufferedImage(url, null); }





    /** Creates a BufferedImage from a url. */
    public static BufferedImage createBufferedImage(java.net.URL url, FeedbackMonitor pm) {
        if (url==null) throw new NullPointerException("The url provided in a call to createBufferedImage() was null.");
        // Caching is off, so the image is always read anew.
        return createBufferedImage(getImage(url, pm, false));
    } // end createBufferedImage()





    /** Coerces a BufferedImage into a premultiplied image. */
    public static void coerceImage(BufferedImage bi) {
        // Only acts on images that are not premultiplied yet. The colours are read as plain ARGB
        // and written back through the premultiplied colour model.
        if (!bi.isAlphaPremultiplied()) {
            int width = bi.getWidth();
            int height = bi.getHeight();
            int[] pixels = Closet.getIntArray(width * height);
            bi.getRGB(0, 0, width, height, pixels, 0, width);
            bi.coerceData(true);
            bi.setRGB(0, 0, width, height, pixels, 0, width);
            Closet.putIntArray(pixels);
        }
    } // end coerceImage()





    /** Creates an image from a url. */
    public static Image createImage(java.net.URL url) { return createImage(url, null); }


    /** Creates an image from a url. */
    public static Image createImage(java.net.URL url, FeedbackMonitor pm) {
        if (url==null) throw new NullPointerException("The url provided in a call to createImage() was null.");
        // Errors are logged and turned into a null return.
        try { return downloadImage(url, pm); }
        catch (Exception e) {
            System.err.println("The following error occurred while trying to create the image \"" + url + "\"");
                ErrorManager.println(e);
            return null;
        }
    } // end createImage()




    /** Creates an image from a byte[] of image data. */
    public static Image createImage(byte[] data, String suffix) {
        // Returns a BufferedImage on success, or null if no toolkit or ImageIO can decode the
        // data.
        initialize(false);
        
        
        // Go through the toolkits that claim to read this suffix
        // for a quick first pass.
        boolean madeFirstPass = false;
        // First pass: only toolkits that claim the given suffix, newest first. Errors here are
        // ignored.
        if (suffix!=null && suffix.length() > 0) {
            for (int i=toolkits.size()-1; i>=0; i--) {
                ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
                if (!supportsReadingFileType(toolkit, suffix)) continue;
                try {
                    // Get the image
                    Image image = toolkit.createImage(data, suffix);
                    if (image==null) continue;
                    // Create the buffered image if total success happened here.
                    BufferedImage bi = createBufferedImage(image);
                    if (bi==null) continue;
                        
                    // Log what we've done and return the if we got this far.
                    if (imageOutput) System.out.println(
                        " ... used " + toolkit.getClass().getName() + 
                        " to read a byte array in the first pass."
                    );
                    return bi;
                }
                catch (Throwable e) {
                }
            }
            // Marks that the suffix toolkits were already tried, so the second pass skips them.
            madeFirstPass = true;
        }
        
        // Go through all the toolkits to see if they can be loaded.
        boolean errorsReported = false;
        for (int i=toolkits.size()-1; i>=0; i--) {
            ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
            // Second pass: every other toolkit. A failure here is logged, and a later success
            // prints a note that another toolkit managed it.
            if (madeFirstPass && supportsReadingFileType(toolkit, suffix)) continue;
    
            try {
                // Get the image
                Image image = toolkit.createImage(data, suffix);
                if (image==null) continue;
    
                // Create the buffered image if total success happened here.
                BufferedImage bi = createBufferedImage(image);
                if (bi==null) continue;
                    
                if (errorsReported) System.err.println(
                    "But the toolkit \"" + toolkit.getClass().getName() + "\" " +
                    "loaded it successfully."
                );
    
                // Log what we've done and return the if we got this far.
                if (imageOutput) System.out.println(" ... used " + toolkit.getClass().getName() + " to read a byte array.");
                return bi;
            }
            catch (UnsupportedOperationException e) {}
            catch (Throwable t) {
                errorsReported = true;
                System.err.println(
                    "The following error occurred when the toolkit \"" + toolkit.getClass().getName() + "\" " +
                    "tried to load an image from an array of bytes."
                );
                ErrorManager.println(t);
            }
        } // end for
        // Last resort when no toolkit can decode the data. ImageIO.read returns null for an
        // unknown format.
        ByteArrayInputStream bis  = new ByteArrayInputStream(data);
        try {
            BufferedImage bufferedImage = ImageIO.read(bis);
            if (bufferedImage==null) return null;
            if (imageOutput) System.out.println(" ... used ImageIO.read() to read this data.");
            return bufferedImage;
        }
        catch (IOException e) {
            return null;
        }
    } // end createImage()





    /** Gets the specified image using a fast lookup when possible. */
    public static Image getImage(String filename) { return getImage(filename, false); }
    
    
    



    /** Gets the specified image using a fast lookup when possible. */
    public static Image getImage(String filename, boolean useCaching) {
        // Try to interpret this URL as a file
        File file = new File(filename);
        // An existing path is turned into a file URL, so file and URL lookups share the same cache
        // keys.
        if (file.exists()) {
            try {
                URI uri = file.toURI();
                URL url = uri.toURL();
                return getImage(url, useCaching);
            }
            catch (MalformedURLException e) {}
        }

        // Try to interpret this URL as a URL
        try {
            URL url = new URL(filename);
            return getImage(url, useCaching);
        }
        catch (Exception e) {}

        // Throw an exception if the URL cannot be found
        throw new java.lang.IllegalArgumentException("Couldn't find the resource \"" + filename + "\"");
    } // end getImage()

    
    



    /** Gets the specified image using a fast lookup when possible. */
    public static Image getImage(java.io.File file) { return getImage(file, false); }
    
    


    /** Gets the specified image using a fast lookup when possible. */
    public static Image getImage(java.io.File file, boolean useCaching) {
        try {
            URI uri = file.toURI();
            URL url = uri.toURL();
            return getImage(url, useCaching);
        }
        catch (java.net.MalformedURLException e) {}
        // Returned only if the file cannot be turned into a URL.
        return null;
    } // end getImage()




    /** Gets the specified image using a fast lookup when possible. */
    public static Image getImage(java.net.URL url) { return getImage(url, false); }




    /** Gets the specified image using a fast lookup when possible. */
    public static Image getImage(java.net.URL url, boolean useCaching) { return getImage(url, null, useCaching); }
    
    


    /** Gets the specified image using a fast lookup when possible. */
    public static Image getImage(java.net.URL url, FeedbackMonitor pm, boolean useCaching) {
        try {
            BufferedImage bi = null;

            // First, try the BufferedImage cache (only looks if caching is on)
            if (useCaching) {
                // A cached BufferedImage is preferred over a cached plain Image for the same URL.
                bi = (BufferedImage)bufferedImages.get(url);
                if (bi!=null) return bi;
            }

            // Second, try the image cache
            Image image = null;
            if (useCaching) {
                image = (Image)images.get(url);
                if (image!=null) return image;
            }

            // Finally, make an image from scratch
            image = createImage(url, pm);

            // Put it back in the cache if needed.
            if (useCaching) images.put(url, image);

            // Return the answer.
            return image;
        }
        catch (RuntimeException e) {
            System.err.println("The following error occurred while trying to retrieve the image \"" + url + "\"");
            // The error is logged with the URL and then rethrown to the caller.
            throw e;
        }
    } // end getImage()




    /** This hash table tracks URLs to image relationships. */
    private static WatchableWeakProperties images = new WatchableWeakProperties(); 
    
    /** This hash table tracks URLs to BufferedImage relationships. */
    private static WatchableWeakProperties bufferedImages =  new WatchableWeakProperties();
    
    

    /**
     * Flips a BufferedImage horizontally.
     */
    public static BufferedImage flipHorizontal(BufferedImage bi) {
        // Maps (0,0)→(w,0), (w,0)→(0,0) and (0,h)→(w,h), which mirrors x about the centre. For a
        // width of 100, the column at x=10 lands at x=90.
        BufferedImage bi2 = createBufferedImage(
            bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB,
            true
        );
        Graphics2D g = bi2.createGraphics();
        AffineTransform t = AffineTransformUtils.createTransform(
            new Point(0, 0), new Point(bi.getWidth(), 0), new Point(0, bi.getHeight()),
            new Point(bi.getWidth(), 0), new Point(0, 0), new Point(bi.getWidth(), bi.getHeight())
        );
        g.setTransform(t);
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return bi2;
    } // end flipHorizontal()
    
    
    

    
    /**
     * Flips a BufferedImage vertically.
     */
    public static BufferedImage flipVertical(BufferedImage bi) {
        // Maps (0,0)→(0,h), (w,0)→(w,h) and (0,h)→(0,0), which mirrors y about the centre.
        BufferedImage bi2 = createBufferedImage(
            bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB,
            true
        );
        Graphics2D g = bi2.createGraphics();
        AffineTransform t = AffineTransformUtils.createTransform(
            new Point(0, 0), new Point(bi.getWidth(), 0), new Point(0, bi.getHeight()),
            new Point(0, bi.getHeight()), new Point(bi.getWidth(), bi.getHeight()), new Point(0, 0)
        );
        g.setTransform(t);
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return bi2;
    } // end flipVertical()
    
    
    
    
    
    /** Creates a small icon from a url. */
    public static javax.swing.ImageIcon getIcon(String iconPath) {
        // getImage throws IllegalArgumentException when the path is neither a file nor a URL.
        ImageIcon icon = new ImageIcon(getImage(iconPath));
        return icon;
    } // end getIcon()
    



    /** Creates a small icon from a file. */
    public static javax.swing.ImageIcon getIcon(java.io.File file) {
        try {
            return getIcon(file.toURI().toURL());
        }
        catch (MalformedURLException e) { ErrorManager.println(e); }
        return null;
    } // end getIcon()





    /** Creates a small icon from a url. */
    public static javax.swing.ImageIcon getIcon(java.net.URL iconPath) { return getIcon(iconPath, false); }





    /** Creates a small icon from a url. */
    public static javax.swing.ImageIcon getIcon(java.net.URL iconPath, boolean useCaching) {
        // Returns null when no image could be made, instead of an empty icon.
        Image image = getImage(iconPath, useCaching);
        if (image==null) return null;
        ImageIcon icon = new ImageIcon(image);
        return icon;
    } // end getIcon()

    
    
    
    /** MediaTracker used for loading images. */
    private static MediaTracker mediaTracker = new MediaTracker(new Canvas());
    
    
    
    /** Converts a BufferedImage to an int array only BufferedImage */
    private static BufferedImage convertToIntImage(BufferedImage bi) {
        // Draws into a cached image from checkoutImage(w, h). It is used to get images whose
        // pixels are not ints (such as TYPE_BYTE_BINARY or byte-based images) into int pixels.
        BufferedImage d = checkoutImage(bi.getWidth(), bi.getHeight());
        Graphics2D g = d.createGraphics();
        g.drawImage(bi, 0, 0, null);
        g.dispose();
        return d;
    } // end convertToIntImage()



    /** Creates a BufferedImage from an image */
    public static BufferedImage createBufferedImage(Image image) {
        if (image==null) return null;
        // TYPE_CUSTOM images are redrawn below instead of being returned as they are.
        if (image instanceof BufferedImage && ((BufferedImage)image).getType()!=BufferedImage.TYPE_CUSTOM) {
            if (((BufferedImage)image).getRaster().getDataBuffer().getDataType()!=java.awt.image.DataBuffer.TYPE_INT) image = convertToIntImage((BufferedImage)image);
            BufferedImage bi = (BufferedImage)image;
            coerceImage(bi);
            return bi;
        }

        java.awt.image.BufferedImage bi;
        int w=-1, h=-1;
        // Only logs a warning with a stack dump. Processing goes on.
        if (image.getClass().getName().indexOf("apple.awt.CImage")!=-1) {
            System.err.println("ImageUtilities was passed an apple.awt.CImage.  This usually causes a fatal system error.");
            ErrorManager.println(new Exception("Dump Stack"));
        }
        // One MediaTracker is shared by all callers, so loads are serialised on it.
        synchronized(mediaTracker) {
          try {
            // Tries ImageLoader first. Any failure falls back to waiting on the MediaTracker.
            bi = com.t4l.image.ImageLoader.createImage(image);
            coerceImage(bi);
            return bi;
          }
          catch (Throwable e) {}

          mediaTracker.addImage(image, 0);
          // Waits until the image has fully loaded, so the width and height below are known. An
          // interruption is printed and the copy goes ahead with whatever size is reported.
          try { mediaTracker.waitForAll(); }
          catch (java.lang.InterruptedException ie) { 
              System.err.println(ie);
              System.err.println("Cause: " + ie.getCause());
              System.err.println("Message: " + ie.getMessage());
              ie.printStackTrace();
          }
          finally { mediaTracker.removeImage(image); }

          // Figure out a width and height
          w = image.getWidth(null);
          h = image.getHeight(null);

          // Copy the image
          bi = checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
          Graphics2D g = bi.createGraphics();
          g.drawImage(image, 0, 0, w, h, null);
          g.dispose();
          coerceImage(bi);
          return bi;
        }
    } // end createBufferedImage()





    /** Creates an image of the specified dimensions. */
    public static BufferedImage createBufferedImage(int width, int height) {
        BufferedImage image = null;
        // When usingOSX102 is set, a premultiplied TYPE_INT_ARGB image is used. Otherwise a
        // translucent image compatible with the default screen is used.
        if (OSTricks.usingOSX102) image = createBufferedImage(width, height, BufferedImage.TYPE_INT_ARGB, true);

        else {
            GraphicsEnvironment local = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice screen = local.getDefaultScreenDevice();
            GraphicsConfiguration configuration = screen.getDefaultConfiguration();
            image = configuration.createCompatibleImage(width, height, Transparency.TRANSLUCENT);
        }

        coerceImage(image);
        
        if (OSTricks.usingTiger) prepImageForTiger(image);
        return image;
    } // end createBufferedImage()

    
    
    

    
    
    /** Used to get icons for files. */
    static FileView fileView = null;





    /** Creates a FileView used to get information from files. */
    private static FileView getFileView() {
        // Only meant to be used on the Mac. Elsewhere it prints a stack trace but still builds the
        // view.
        if (!OSTricks.usingMac) {
            System.err.println("Calling ImageUtilities.getFileView from unneeded system.");
            Thread.dumpStack();
        }
        // The view is built once and kept in a static field. It is not synchronised, so two
        // threads can both build it.
        if (fileView==null) {
            // Try the filechooser found in the Look and Feel.
            try {
                // Tries the look-and-feel's FileChooserUI class, first with a no-argument
                // constructor and then with one taking a JFileChooser. The second, if it works,
                // overwrites the first.
                String name = (String)UIManager.getDefaults().get("FileChooserUI");
                Class c = Class.forName(name);
                try {
                    java.lang.reflect.Constructor c2 = c.getConstructor(new Class[0]);
                    javax.swing.plaf.FileChooserUI ui = (javax.swing.plaf.FileChooserUI)c2.newInstance();
                    fileView = ui.getFileView(null);
                }
                catch(Throwable t) {}

                // Get a JFileChooser
                try {
                    if ((OSTricks.getOS()==11) && Debugger.isDebugging()) Thread.dumpStack();
                    JFileChooser chooser = new JFileChooser(new MaskedFileSystemView());
                    java.lang.reflect.Constructor c2 = c.getConstructor(new Class[] {chooser.getClass()});
                    javax.swing.plaf.FileChooserUI ui = (javax.swing.plaf.FileChooserUI)c2.newInstance(new Object[] {chooser});
                    fileView = ui.getFileView(null);
                }
                catch(Throwable t) {}
            }
            catch(ClassCastException e) { System.err.println("UIManager.getDefaults().get(\"FileChooserUI\").getClass().getName()=" +  UIManager.getDefaults().get("FileChooserUI").getClass().getName()); }
            catch(NullPointerException e) { System.err.println("(UIManager.getDefaults().get(\"FilerChooserUI\")==null) => " + (UIManager.getDefaults().get("FileChooserUI")==null)); }
            catch(Throwable t) { ErrorManager.println(t); }
    
            // Resort to JFileChooser if it couldn't be found.
            if(fileView==null) {
                // Falls back to a plain JFileChooser's view when neither look-and-feel route gave
                // one.
                if (OSTricks.getOS()==11 && Debugger.isDebugging()) Thread.dumpStack();
                JFileChooser t = new JFileChooser(new MaskedFileSystemView());
                fileView = t.getFileView();
            }
        } // end if
        return fileView;
    } // end getFileView()

    
    
    
    /** Used to get system icons for files. */
    static FileSystemView fileSystemView = null;






    /** Creates a FileSystemView used to get information about the system (icons, etc.) */
    private static FileSystemView getFileSystemView() {
        // Built lazily once and reused.
        if (fileSystemView==null) fileSystemView = FileSystemView.getFileSystemView();
        return fileSystemView;
    } // end getFileSystemView()
    
    
    
    
    
    /** Gets the system icon of a file as an image. */
    public static BufferedImage getFileIconImage(java.io.File file) {
        // Returns null for a missing or unreadable file.
        if (file==null || !file.exists() || !file.canRead()) return null;
        if (OSTricks.usingWindows) {
            // The platform class is looked up by reflection.
            try {
                // ShellFolder is reached by reflection. Any failure falls through to the generic
                // icon lookup below.
                Class c = Class.forName("sun.awt.shell.ShellFolder");
                Class[] cs = new Class[1];
                cs[0] = File.class;
                Method m = c.getMethod("getShellFolder", cs);
                Object obj = m.invoke(null, new Object[] {file});

                m  = c.getMethod("getIcon", new Class[] {boolean.class});
                Image image = (Image)m.invoke(obj, new Object[] {Boolean.TRUE});
                if (image!=null) {
                    BufferedImage bi2;
                    if (image instanceof BufferedImage) {
                        BufferedImage bi = (BufferedImage)image;
                        // Scaling to the icon's own size returns the same object. In that case a
                        // copy is returned, so the caller never gets the shell's own image.
                        bi2 = createScaledImage(bi, bi.getWidth(), bi.getHeight(), true, false);
                        if(bi2==bi) return copy(bi);
                        return bi2;
                    }
                    return createBufferedImage(image);
                }
            } catch(Exception e) { }
        }
        // The platform class is looked up by reflection.
        else if (OSTricks.usingMac) {
            try {
                // MacMiscIO is loaded by reflection. Any failure falls through to the generic icon
                // lookup.
                Class c = Class.forName("com.t4l.mac.MacMiscIO");
                Class[] cs = new Class[1];
                cs[0] = File.class;
                Method m = c.getMethod("getFileIconImage", cs);
                Image image = (Image)m.invoke(null, new Object[] {file});
                if (image!=null) return createBufferedImage(image);
            } catch(Exception e) { }
        }

        // Return an icon image from the file view
        Icon icon = null;
        try {
            if (OSTricks.usingMac) icon = getFileView().getIcon(file);
            else icon = getFileSystemView().getSystemIcon(file);
        }
        catch(Exception e) {}
        if (icon == null) return null;
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();
        // The result comes from the image cache and is cleared first. The caller owns it.
        BufferedImage bi = checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return bi;
    } // end getFileIconImage()
    
    
    
    
    /** Creates an icon that represents this image. */
    public static ImageIcon getIcon(Image i) {
        // A null image gives a null BufferedImage, which ImageIcon then receives.
        return new ImageIcon(createBufferedImage(i));
    } // end getIcon()
    
    
  
    
    /** Creates an icon that represents this file. */
    public static ImageIcon getPreviewIcon(File file) {
        // Try the preview image first.
        BufferedImage preview = getPreviewImage(file);
        // An embedded preview takes precedence over decoding the whole file.
        if(preview != null) return new ImageIcon(preview);

        if (accepts(file)) {
            Image image = getImage(file);
            if (image!=null) return new ImageIcon(image);
        }

        return null;
    } // end getPreviewIcon()
    
    
    
    
    /** Extracts the preview image of this file to a temporary file. */
    public static File getPreviewFile(File file) {
        // The URL version does the work.
        try { return getPreviewFile(file.toURI().toURL()); }
        catch (MalformedURLException e) { e.printStackTrace(); return null; }
    } // end getPreviewFile()
    
    
    
    
    /** Extracts the preview image of this file to a temporary file. */
    public static File getPreviewFile(URL url) {
        try {
            ZipInputStream in = new ZipInputStream(new com.t4l.xml.XMLZipInputStream(url.openStream()));
            ZipEntry zentry = in.getNextEntry();
            int ctr=0;
            // Checks the first entry and then at most 10 more, looking for "preview.jpg" or
            // "preview.png". When none of them is a preview, nothing is extracted.
            while(zentry != null && !zentry.getName().equals("preview.jpg") && !zentry.getName().equals("preview.png") && ctr < 10) {
                in.closeEntry();
                zentry = in.getNextEntry();
                ctr++;
            }
            if(zentry!=null && !zentry.getName().equals("preview.jpg") && !zentry.getName().equals("preview.png")) zentry=null;
            if(zentry!=null) {
                File dest;
                if(zentry.getName().equals("preview.jpg"))
                    dest = FileManager.createTempFile(null, "preview", "jpg", true);                
                else
                    dest = FileManager.createTempFile(null, "preview", "png", true);
                dest.createNewFile();
                FileOutputStream out = new FileOutputStream(dest);
                int bytesRead = 1;
                byte[] buffer = new byte[4096];
                // Copying stops once available() is no longer 1, which the zip stream reports at
                // the end of the entry.
                while(in.available() == 1 && bytesRead != -1) {
                    bytesRead = in.read(buffer, 0, buffer.length);
                    if(bytesRead!=-1) out.write(buffer, 0, bytesRead);
                }
                out.close();
                in.close();
                return dest;
            }
            else in.close();
        }
        catch (IOException e) { }
        return null;
    } // end getPreviewFile()
    
    

    
    /** Creates a preview image that represents this file. */
    public static BufferedImage getPreviewImage(File file) {
        // check if not a generic image file
        if(!accepts(file)) {
            // try getting the 'preview.png' from the zip archive (zip, ppl, etc)
            BufferedImage bi = getEntryImage(file, "preview.png");
            // Only files that no toolkit accepts by suffix are opened as zip archives to look for
            // "preview.png".
            if(bi != null) return bi;
        }

        // try to read jpegs embedded meta-data thumbnail
        try {
            // An EXIF thumbnail is tried next, then the document renderer at the file chooser
            // preview size.
            BufferedImage jpegThumb = ExifThumbnailReader.getThumbnail(file);
            if(jpegThumb != null) return jpegThumb;

            FileInputStream in = new FileInputStream(file);

            // The stream is closed even when the file is no document the renderer can read.
            Image image;
            try {
                VisualDocumentRenderer vdr = new VisualDocumentRenderer(in, null);
                image = vdr.createImage(JFileChooserImagePreview.width, JFileChooserImagePreview.height);
            }
            finally { in.close(); }
            if (image!=null) return createBufferedImage(image);
        }
        catch(Exception x) {
        }

        // create a preview from the file itself
	return createBufferedImage(file);
    } // end getPreviewImage()

    
    
    
    /** Creates a preview image that represents this url. */
    public static BufferedImage getPreviewImage(URL url) {
        // READ: preview.png from zip file
        BufferedImage bi = getEntryImage(url, "preview.png");
        // Falls back to decoding the whole URL when there is no zip preview.
        if(bi != null) return bi;
        // CREATE: the image from the file/stream
	return createBufferedImage(url);
    } // end getPreviewImage()

    
    
        
    /** Gets an image that represents this file. */
    public static BufferedImage getLargePreviewImage(java.io.File file) {
        // A file that cannot be turned into a URL gives null.
        try { return getLargePreviewImage(file.toURI().toURL()); }
        catch (MalformedURLException e) { return null; }
        
    } // end getLargePreviewImage()

    
    
    
    
    /** Gets an image that represents this file. */
    public static BufferedImage getLargePreviewImage(java.net.URL file) {
        // READ: large_preview.png from zip file
        BufferedImage bi = getEntryImage(file, "large_preview.png");
        // Falls back to decoding the whole target when there is no "large_preview.png" entry.
        if(bi != null) return bi;

        // CREATE: the image from the file/stream
        return createBufferedImage(file);
    } // end getLargePreviewImage()
    
    
    
    
    
    /** Gets the image stored under the given entry name of a zip archive. */
    public static BufferedImage getEntryImage(URL url, String key) {
        try {
            ZipInputStream in = new ZipInputStream(new com.t4l.xml.XMLZipInputStream(url.openStream()));
            ZipEntry zentry = in.getNextEntry();
            int ctr=0;
            // Only entries 0 to 10 are examined. When the loop stops because ctr reached 10 on
            // another entry, the entry is cleared below.
            while(zentry != null && !zentry.getName().equals(key) && ctr < 10) {
                in.closeEntry();
                zentry = in.getNextEntry();
                ctr++;
            }
            if(zentry!=null && !zentry.getName().equals(key)) zentry=null;
            if(zentry!=null) {
                // read zipped image into a byte array
                String type = com.t4l.io.MiscIO.getSuffix(zentry.getName());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int bytesRead = 1;
                byte[] buffer = new byte[4096];
                while(in.available() == 1 && bytesRead != -1) {
                    bytesRead = in.read(buffer, 0, buffer.length);
                    if(bytesRead!=-1) out.write(buffer, 0, bytesRead);
                }
                out.close();
                in.close();
                // IOExceptions give null. Decoding errors from createBufferedImage are not caught
                // here.
                return createBufferedImage(out.toByteArray(), type);
            }
            else in.close();
        }
        catch (IOException e) { }
        return null;
    } // end getEntryImage()
    
    


    /** Gets the image stored under the given entry name of a zip file. */
    public static BufferedImage getEntryImage(File file, String key) {
        ZipFile zip = null;
        try {
            // Looks the entry up by exact name. Any error, including a non-zip file, gives null.
            // The zip file is closed in every case.
            zip = new ZipFile(file);
            ZipEntry ze = zip.getEntry(key);
            if(ze == null) return null;
            else {
                // read zipped image into a byte array
                String type = com.t4l.io.MiscIO.getSuffix(ze.getName());
                InputStream in = zip.getInputStream(ze);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                byte[] buf = new byte[1024];
                while((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
                return createBufferedImage(out.toByteArray(), type);
            }
        }
        catch(Exception x) { }
        finally {
            try { if (zip != null) zip.close(); }
            catch (IOException e) { }
        }
        return null;
    } // end getEntryImage()
    
    
    
    
    /** Gets an array of all the image toolkits that can write files. */
    public static ImageToolkit[] getEditableToolkits() {
        initialize(false);
        java.util.Vector kits = new java.util.Vector();
        // Collected from the newest toolkit to the oldest. Any toolkit with at least one writeable
        // type counts.
        for (int i=toolkits.size()-1; i>=0; i--) {
            ImageToolkit toolkit = (ImageToolkit)toolkits.elementAt(i);
            if (toolkit.getWriteableFileTypes().length > 0) kits.add(toolkit);
        }
        ImageToolkit[] r = new ImageToolkit[kits.size()];
        r = (ImageToolkit[])kits.toArray(r);
        return r;			
    } // end getEditableToolkits()
    
    
    /** An object used as a monitor to keep multiple threads from simultaneously using optimized images. */
    static Object synchlock = new Object();





    /** Retrieves an image from the cache. */
    public static BufferedImage checkoutImage(int w, int h) {
        // When image debugging is on, cached images are tagged as checked out.
        BufferedImage bi = imageFactory.checkoutImage(w, h);
        if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK) && bi instanceof CoercedBufferedImage) ((CoercedBufferedImage)bi).setImageIsFromCheckOut(true);
        return bi;
    } // end checkoutImage()
    
    
    

    
    /** Retrieves an image from the cache. */
    public static BufferedImage checkoutImage(int w, int h, int type) {
        BufferedImage bi = imageFactory.checkoutImage(w, h, type, false);
        if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK) && bi instanceof CoercedBufferedImage) ((CoercedBufferedImage)bi).setImageIsFromCheckOut(true);
        return bi;
    } // end checkoutImage()
    
    
    
    
    
    /** Gets a cached image that closely matches the width, height and type entered. */
    public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear) {
        // Uses a size tolerance of 200 pixels.
        BufferedImage bi = checkoutAnyImage(w, h, type, clear, 200);
        if (Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK) && bi instanceof CoercedBufferedImage) ((CoercedBufferedImage)bi).setImageIsFromCheckOut(true);
        return bi;
    } // end checkoutAnyImage()
    
    
    
    
    
    /**
     * Gets a cached image that is greater than or equal to the specified
     * image and up to "tolerance" pixels larger.
     */
    public static BufferedImage checkoutAnyImage(int w, int h, int type, boolean clear, int tolerance) {
        // Find the closest matching image in the cache
        ImageKey min = null;
        // Looks for the cached key of the same type whose width and height are each between the
        // requested size and the requested size plus tolerance.
        int minValue = -1;

        // Perform a generic search
        java.util.Iterator keys = imageFactory.imageTable.keySet().iterator();
        synchronized(synchlock) {
            while (keys.hasNext()) {
                ImageKey key = (ImageKey)keys.next();
                if (
                    (w <= key.width && key.width <= (w+tolerance)) &&
                    (h <= key.height && key.height <= (h+tolerance)) &&
                    key.type == type
                ) {
                    // The score is the total extra size. A request for 100x100 matched against a
                    // 120x110 key scores 20+10=30, and the lowest score wins.
                    int v = key.width - w + key.height - h;
                    if (min==null || v < minValue) {
                        min = key;
                        minValue = v;
                    }
                } // end if
            } // end while

            if(min != null) {
                // The whole table entry is removed. When it is a Vector, only its first image is
                // used.
                Object obj = imageFactory.imageTable.remove(min);
                // Sort out the actual BufferedImage from this batch
                BufferedImage bi = null;
                if(obj instanceof BufferedImage) bi = (BufferedImage)obj;
                else {
                    Vector v = (Vector)obj;
                    if (v.size() > 0) bi = (BufferedImage)v.remove(0);
                }
                if(bi!=null) {
                    // A reused image keeps its old pixels unless clear is true.
                    if (clear) {
                        Graphics2D g = bi.createGraphics();
                        g.setComposite(AlphaComposite.Clear);
                        g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                        g.dispose();
                    }
                    // The image can be larger than requested. Callers must use the requested area
                    // or the image's own size.
                    return bi;
                }
            } // end if
        }
        if (imageOutput) {
            // In debug mode, counts each distinct call stack. After 20 misses from the same stack,
            // that stack is printed and its count is reset.
            if (checkoutTraces==null) checkoutTraces = new Hashtable();
            System.out.println("\t...checkoutAnyImage called for " + w + "x" + h + " type=" + type + " tolerance=" + tolerance);
            String s = com.t4l.error.ErrorManager.getStackTrace();
            Integer count = (Integer)checkoutTraces.get(s);
            if (count!=null && count.intValue()>=20) {
                System.err.println("This stack trace has occurred 20 times now:\n" + s);
                checkoutTraces.remove(s);
            }
            else {
                int k = 0;
                if (count!=null) k = count.intValue();
                checkoutTraces.put(s, new Integer(k + 1));
            }
        }

        // With no cached match, a new premultiplied image of the exact requested size is made.
        return createBufferedImage(w, h, type, true);
    } // end checkoutAnyImage()
    
    
    private static boolean shutdownCheckoutImage = false;
    
    private static boolean imageOutput = false;
    private static java.util.Hashtable checkoutTraces;
    static {
        // These flags change only when the Debugger reports a change. Until then they keep their
        // initial false values.
        Debugger.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) { 
                imageOutput = Debugger.getMask(Debugger.IMAGE_OUTPUT_MASK); 
                shutdownCheckoutImage = Debugger.getMask(Debugger.SHUTDOWN_CHECKOUT_IMAGE_MASK);
            }
        });
    } // end Static Initializer
    
    
    
    /** Gets a new BufferedImage prepared for optimum performance. */
    public static BufferedImage createBufferedImage(int width, int height, int type, boolean alphaPremultiply) {
        // A premultiplied TYPE_INT_ARGB request gives a CoercedBufferedImage.
        if (type==java.awt.image.BufferedImage.TYPE_INT_ARGB && 
            alphaPremultiply) {
            BufferedImage bi = new CoercedBufferedImage(width, height);
            return bi;
        }
        else if (type==java.awt.image.BufferedImage.TYPE_INT_ARGB &&
           alphaPremultiply) {
            ColorModel cm = ColorModel.getRGBdefault();
            BufferedImage bi = new BufferedImage(
                cm,
                cm.createCompatibleWritableRaster(width, height),
                true,
                new Hashtable()
            );
            if (OSTricks.usingTiger) prepImageForTiger(bi);
            return bi;
        }
        else if (alphaPremultiply) {
            // A 1x1 image of the requested type is built only to borrow its colour model. The real
            // raster is then made at full size with premultiplied alpha.
            BufferedImage bi = new BufferedImage(1, 1, type);
            ColorModel cm = bi.getColorModel();
            bi.flush();
            bi = null;
            bi = new BufferedImage(
                cm,
                cm.createCompatibleWritableRaster(width, height),
                true,
                new Hashtable()
            );
            if (OSTricks.usingTiger) prepImageForTiger(bi);
            return bi;
        }
        else {
            // Without premultiplication, a plain image of the type is built.
            BufferedImage bi = new BufferedImage(width, height, type);
            if (OSTricks.usingTiger) prepImageForTiger(bi);
            return bi;
        }
    } // end createBufferedImage()




    /** Retrieves an image from the cache. */
    public static BufferedImage checkoutImage(int w, int h, int type, boolean clear) {
        // Exact-match checkout through the factory. clear asks for a blank image.
        return imageFactory.checkoutImage(w, h, type, clear);
    } // end checkoutImage()




    /** Rewrites the first pixel of the image with its own value, for use on Tiger. */
    public static void prepImageForTiger(BufferedImage image) {
        if (image==null) return;
        // Reads and writes back pixel (0,0), leaving the image unchanged. The image must be at
        // least 1x1.
        image.setRGB(0, 0, image.getRGB(0, 0));
    } // end prepImageForTiger()
    
    
    
    
    /** Returns an image to the cache. */
    public static void checkinImage(BufferedImage image) {
        // Returns the image to the factory's cache for later checkouts. The caller must not use it
        // afterwards.
        imageFactory.checkinImage(image);
    } // end checkinImage()
    
    
    
    
    /**
     * This factory keeps track of which images are in use and checks
     * them out and checks not in use images back in.
     */
    static ImageFactory imageFactory = new ImageFactory();
    








    /** A key used to hash cached images by size and type. */
    static class ImageKey {
        /**
         * Width, height and type identify a cache slot. time records the last use.
         */
        int width, height, type;
        long time;
        public String toString() { return "ImageKey[ width="+width+" height="+height+" type="+type+" time="+time+"]"; }
        public ImageKey(int width, int height, int type) {
            this.width = width;
            this.height = height;
            this.type = type;
            // A new key is stamped with the current time.
            this.time = System.currentTimeMillis();
        }
        public ImageKey(BufferedImage image) {
            this.width = image.getWidth();
            this.height = image.getHeight();
            this.type = image.getType();
            this.time = System.currentTimeMillis();
        }
        /**
         * Keys of equal size and type share a hash. For example, 10x20 and 20x10 of one type also
         * share one, and equals tells them apart.
         */
        public int hashCode() { return width*height*type; } 
        public boolean equals(Object obj) {
            if (!(obj instanceof ImageKey)) return false;
            ImageKey other = (ImageKey)obj;
            if (width == other.width && height == other.height && type == other.type) {
                // A match brings both keys' time up to the later of the two, so a lookup refreshes
                // the stored key's time.
                long latest = Math.max(time, other.time);
                time = latest;
                other.time = latest;
                return true;
            }
            return false;
        }
    } // end class ImageKey
    
    
    
    
    /** The default configuration of the screen, set by initialize(). */
    static GraphicsConfiguration gc;

    /** Maps compatible image types to the transparency they were created with. */
    protected static java.util.Hashtable compatibleImageTable;
    
    /** Creates a BufferedImage compatible with the current video system. */
    public static java.awt.image.BufferedImage createManagedImage(java.awt.image.BufferedImage src) {
        // Describe the source image format.
        String[] propertyNames = src.getPropertyNames();
        // Prints every property name of the source to standard output.
        if (propertyNames!=null) {
            for (int i=0; i<propertyNames.length; i++) {
                System.out.println("Image property=" + propertyNames[i]);
            }
        }
        int type = src.getType();
        int transparency;
        // Types without alpha are given an opaque target. Alpha, indexed and custom types are
        // given a translucent one. Any other type throws.
        if (type == java.awt.image.BufferedImage.TYPE_INT_RGB ||
            type == java.awt.image.BufferedImage.TYPE_USHORT_565_RGB ||
            type == java.awt.image.BufferedImage.TYPE_INT_BGR ||
            type == java.awt.image.BufferedImage.TYPE_3BYTE_BGR ||
            type == java.awt.image.BufferedImage.TYPE_BYTE_BINARY ||
            type == java.awt.image.BufferedImage.TYPE_INT_RGB ||
            type == java.awt.image.BufferedImage.TYPE_USHORT_555_RGB ||
            type == java.awt.image.BufferedImage.TYPE_BYTE_GRAY ||
            type == java.awt.image.BufferedImage.TYPE_USHORT_GRAY) {
            transparency = Transparency.OPAQUE;
        }
        else if (type == java.awt.image.BufferedImage.TYPE_INT_ARGB ||
                 type == java.awt.image.BufferedImage.TYPE_INT_ARGB_PRE ||
                 type == java.awt.image.BufferedImage.TYPE_4BYTE_ABGR_PRE ||
                 type == java.awt.image.BufferedImage.TYPE_CUSTOM ||
                 type == java.awt.image.BufferedImage.TYPE_4BYTE_ABGR ||
                 type == java.awt.image.BufferedImage.TYPE_BYTE_INDEXED ) {
            transparency = Transparency.TRANSLUCENT;
        }
        else {
            throw new RuntimeException("Unrecognized image type: " + type);
        }

        // Create the image
        BufferedImage dst = gc.createCompatibleImage(src.getWidth(),
                                             src.getHeight(),
                                             transparency);

        // Copy from the source image to the destination image.
        Graphics2D g2d = dst.createGraphics();
        // Src copies alpha exactly instead of blending over the new image's initial contents.
        g2d.setComposite(AlphaComposite.Src);
        g2d.drawImage(src, 0, 0, null);
        g2d.dispose();
        return dst;
    } // end createManagedImage()
    

    public static java.awt.image.BufferedImage createManagedImage(int width, int height, int type) {
        // gc is only set by initialize(), so it must run first. The third argument is passed to
        // createCompatibleImage as a Transparency constant.
        initialize(false);
        
        BufferedImage dst = gc.createCompatibleImage(width, height, type);
        
        return dst;
    } // end createManagedImage()
        
        
    
    /** Scales an image to the given size, optionally keeping its proportions. */
    public static BufferedImage createScaledImage(
        BufferedImage bi, 
        int width,
        int height,
        boolean proportional,
        boolean checkInOriginalImage
    ) {
        int nw = width;
        int nh = height;
        // Create a scaled image
        int w = bi.getWidth();
        int h = bi.getHeight();
        // Fits inside the box while keeping the aspect ratio. For example, 400x200 into 100x100
        // gives ratios 0.25 and 0.5; the smaller is used, giving 100x50. Results are truncated
        // toward zero.
        if (proportional) {
            double wratio = (nw*1.0) / (w*1.0);
            double hratio = (nh*1.0) / (h*1.0);
            double ratio = Math.min(wratio, hratio);
            nw = (int)(w*ratio);
            nh = (int)(h*ratio);
        }
        // When the size is unchanged, the same object comes back, not a copy, and the original is
        // not checked in.
        if(nw==w && nh==h) return bi;
        else {
            // The result comes from the image cache and is cleared first.
            BufferedImage r = ImageUtilities.checkoutImage(
                nw,
                nh,
                BufferedImage.TYPE_INT_ARGB,
                true
            );
            Graphics2D g = r.createGraphics();
            g.setRenderingHints(qualityHints);
            g.drawImage(
                bi, 
                0, 
                0,
                r.getWidth(),
                r.getHeight(),
                null
            );
            g.dispose();
            // Only after a real rescale is the source handed back to the cache. The caller must
            // not use it after that.
            if (checkInOriginalImage) ImageUtilities.checkinImage(bi);
            return r;
        }
    } // end createScaledImage()
    
    
    
    
    
    /** Gets rendering hints used to create high quality (slow) or low quality (fast) views. */
    public static RenderingHints getRenderingHints(boolean quality) {
        // true favours quality with bilinear interpolation. false favours speed with
        // nearest-neighbour interpolation and antialiasing off.
        RenderingHints h = null;
        if (quality) {
            h = new RenderingHints(
                RenderingHints.KEY_ALPHA_INTERPOLATION, 
                RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY
            );
            h.put(
                RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON
            );
            h.put(
                RenderingHints.KEY_COLOR_RENDERING, 
                RenderingHints.VALUE_COLOR_RENDER_QUALITY
            );
            h.put(
                RenderingHints.KEY_DITHERING, 
                RenderingHints.VALUE_DITHER_ENABLE
            );
            h.put(
                RenderingHints.KEY_FRACTIONALMETRICS, 
                RenderingHints.VALUE_FRACTIONALMETRICS_ON
            );
            h.put(
                RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_ON
            );
            h.put(
                RenderingHints.KEY_RENDERING, 
                RenderingHints.VALUE_RENDER_QUALITY
            );
            h.put(
                RenderingHints.KEY_STROKE_CONTROL, 
                RenderingHints.VALUE_STROKE_PURE
            );
            h.put(
                RenderingHints.KEY_TEXT_ANTIALIASING, 
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
            );
            h.put(
                RenderingHints.KEY_INTERPOLATION, 
                RenderingHints.VALUE_INTERPOLATION_BILINEAR
            );
        }
        else {
            h = new RenderingHints(
                RenderingHints.KEY_ALPHA_INTERPOLATION, 
                RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED
            );
            h.put(
                RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_OFF
            );
            h.put(
                RenderingHints.KEY_COLOR_RENDERING, 
                RenderingHints.VALUE_COLOR_RENDER_SPEED
            );
            h.put(
                RenderingHints.KEY_DITHERING, 
                RenderingHints.VALUE_DITHER_DISABLE
            );
            h.put(
                RenderingHints.KEY_FRACTIONALMETRICS, 
                RenderingHints.VALUE_FRACTIONALMETRICS_OFF
            );
            h.put(
                RenderingHints.KEY_ANTIALIASING, 
                RenderingHints.VALUE_ANTIALIAS_OFF
            );
            h.put(
                RenderingHints.KEY_RENDERING, 
                RenderingHints.VALUE_RENDER_SPEED
            );
            h.put(
                RenderingHints.KEY_STROKE_CONTROL, 
                RenderingHints.VALUE_STROKE_NORMALIZE
            );
            h.put(
                RenderingHints.KEY_TEXT_ANTIALIASING, 
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
            );
            h.put(
                RenderingHints.KEY_INTERPOLATION, 
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
            );
        }
        return h;
    } // end getRenderingHints()
    public static RenderingHints qualityHints;
    static RenderingHints previewHints;
    static {
        // Both hint sets are built once when the class loads. qualityHints is used by
        // createScaledImage.
        qualityHints = getRenderingHints(true);
        previewHints = getRenderingHints(false);
    }
    
    
    
} // end class ImageUtilities
