/*
 * Holds the program's file-suffix constants and builds `FilenameFilter` objects from them, loading
 * each filter on first request and caching it in a static field. The combined filters nest the
 * simpler ones: the graphic filter joins the Twist, snippet, Pixie and ImageBlender filters, then
 * image and movie filters are layered over it. It also finds a shared media directory, first from
 * the Windows registry and then by a file search. It loads classpath images and turns them into
 * icons or custom cursors, throwing `NullPointerException` when a resource cannot be found.
 */
package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.util.win32.registry.Registry;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;

import javax.swing.ImageIcon;

/** General class for performing some library-wide operations. */
public class Tech4Learning {
    // WEBBLENDER
    public static String WEBBLENDER_FILE = "wbs";
    /**
     * The suffix fields are public and not final, so a reassignment changes a filter only if it
     * happens before that filter's first getter call; afterwards the cached filter keeps the old
     * suffixes.
     */
    public static String WEBBLENDER_TEMPLATE = "wbx";
    public static String WEBBLENDERSHARE_FILE = "wbl";

    // TEXT filetypes
    public static String TXT_FILE = "txt";
    public static String RTF_FILE = "rtf";
    
    // BUTTON filetypes
    public static String BUTTON_FILE = "button";
    
    // TWIST filetypes
    public static String TWIST_FILE = "twi";
    public static String TWIST_TEMPLATE = "twx";
    
    // IMAGEBLENDER filetypes
    public static String IMAGEBLENDER_FILE = "ibf";    
    public static String IMAGEBLENDER_TEMPLATE = "ibx";
    
    // PIXIE filetypes
    public static String PIXIE_FILE = "pxi";
    public static String PIXIE_TEMPLATE = "pxt";
    
    // FR filetype
    public static String FR_FILE = "fra";

    // VBD filetype
    public static String VBD_FILE = "vbd";
    
    // File extension filters for use with AWT file choosers, created lazily
    private static FilenameFilter TWIST_FILEFILTER;
    private static FilenameFilter IB_FILEFILTER;
    private static FilenameFilter PIXIE_FILEFILTER;
    private static FilenameFilter WB_FILEFILTER;
    private static FilenameFilter FR_VBD_FILEFILTER;
    private static FilenameFilter WBSHARE_FILEFILTER; 
    private static FilenameFilter BUTTON_FILEFILTER;
    private static FilenameFilter SNIPPET_FILEFILTER;
    private static FilenameFilter GRAPHIC_FILEFILTER;
    private static FilenameFilter GRAPHIC_AND_IMAGE_FILEFILTER;
    private static FilenameFilter GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
    private static FilenameFilter TEXT_FILEFILTER;
    
    
    public static FilenameFilter getTwistFileFilter() {
        if (TWIST_FILEFILTER == null) {
            TWIST_FILEFILTER = new SuffixFileFilter(new String[]{TWIST_FILE, TWIST_TEMPLATE});
        }
        return TWIST_FILEFILTER;
    }
    
    public static FilenameFilter getIBFileFilter() {
        if (IB_FILEFILTER == null) {
            IB_FILEFILTER = new SuffixFileFilter(new String[]{IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE});
        }
        return IB_FILEFILTER;
    }   
    
    public static FilenameFilter getButtonFileFilter() {
        if (BUTTON_FILEFILTER == null) {
            BUTTON_FILEFILTER = new SuffixFileFilter(new String[]{BUTTON_FILE});
        }
        return BUTTON_FILEFILTER;
    }   
    
    public static FilenameFilter getPixieFileFilter() {
        if (PIXIE_FILEFILTER == null) {
            PIXIE_FILEFILTER = new SuffixFileFilter(new String[]{PIXIE_FILE, PIXIE_TEMPLATE});
        }
        return PIXIE_FILEFILTER;
    }   
    
    public static FilenameFilter getWBFileFilter() {
        if (WB_FILEFILTER == null) {
            // Accepts all three WebBlender suffixes, whereas `getWBShareFileFilter` leaves out the
            // plain `wbs` file.
            WB_FILEFILTER = new SuffixFileFilter(new String[]{WEBBLENDER_FILE, WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE});
        }
        return WB_FILEFILTER;
    }
    
    public static FilenameFilter getFRVBDFileFilter() {
        if (FR_VBD_FILEFILTER == null) {
            FR_VBD_FILEFILTER = new SuffixFileFilter(new String[]{FR_FILE, VBD_FILE});
        }
        return FR_VBD_FILEFILTER;
    }
    
    public static FilenameFilter getWBShareFileFilter() {
        if (WBSHARE_FILEFILTER == null) {
            // Only templates and share files, so `wbs` documents are excluded here.
            WBSHARE_FILEFILTER = new SuffixFileFilter(new String[]{WEBBLENDER_TEMPLATE, WEBBLENDERSHARE_FILE});
        }
        return WBSHARE_FILEFILTER;
    }    
    
    public static FilenameFilter getSnippetFileFilter() {
        if (SNIPPET_FILEFILTER == null) {
            // Literal suffixes rather than constants; "button" matches `BUTTON_FILE`, so this
            // filter also accepts everything `getButtonFileFilter` does.
            SNIPPET_FILEFILTER = new SuffixFileFilter(new String[]{"button", "snippet", "snippets"});
        }
        return SNIPPET_FILEFILTER;
    }
    
    // The default suffixes recognized as graphic files
    public static final String[] GRAPHIC_SUFFIXES = {TWIST_FILE, TWIST_TEMPLATE, IMAGEBLENDER_FILE, IMAGEBLENDER_TEMPLATE, PIXIE_FILE, PIXIE_TEMPLATE, "snippet", "snippets", "button"};
    
    /**
     * The array is built once at class load from the suffix constants, and `getGraphicFileFilter`
     * does not read it. It lists the same nine suffixes as the four filters joined there, so a
     * change to one must be repeated in the other.
     */
    public static FilenameFilter getGraphicFileFilter() {
        if (GRAPHIC_FILEFILTER == null) {
            // Calling the component getters here creates and caches those filters too, so they
            // share instances with direct callers of the individual getters.
            GRAPHIC_FILEFILTER = new CombinedFilenameFilter(
                                    new FilenameFilter[] {
                                        getTwistFileFilter(),
                                        getSnippetFileFilter(),
                                        getPixieFileFilter(),
                                        getIBFileFilter()},
                                        Messages.getString("Tech4Learning.SupportedImages")); //$NON-NLS-1$
        }
        return GRAPHIC_FILEFILTER;
    }
    
    public static FilenameFilter getGraphicImageFileFilter() {
        if (GRAPHIC_AND_IMAGE_FILEFILTER == null) {
            // Builds on the cached graphic filter plus whatever image formats `ImageUtilities`
            // reports, labelled with the shared "supported files" text.
            GRAPHIC_AND_IMAGE_FILEFILTER = new CombinedFilenameFilter(
                                                getGraphicFileFilter(),
                                                ImageUtilities.getFilenameFilter(),
                                                getSupportedFilesText());
        }
        
        return GRAPHIC_AND_IMAGE_FILEFILTER;
    }
    
    public static String getSupportedFilesText() {
        return Messages.getString("Tech4Learning.SupportedFiles"); //$NON-NLS-1$
    }
    
    public static FilenameFilter getGraphicImageMovieFileFilter() {
        if (GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER == null) {
            // Adds the movie filter on top of the graphic-and-image filter, so the first call here
            // also creates that filter and the graphic filter beneath it.
            GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER = new CombinedFilenameFilter(
                                getGraphicImageFileFilter(),
                                MovieUtilities.getFilenameFilter(),
                                getSupportedFilesText());
        }
        
        return GRAPHIC_AND_IMAGE_AND_MOVIE_FILEFILTER;
    }
    
    public static FilenameFilter getTextFileFilter() {
        if (TEXT_FILEFILTER == null) {
            TEXT_FILEFILTER = new SuffixFileFilter(new String[]{TXT_FILE, RTF_FILE});
        }
        return TEXT_FILEFILTER;
    }
    
    /**
     * Static flag with no other use here, so every caller sees the same value.
     */
    private static boolean debugging = false;
    public static boolean isDebugging() { return debugging; }
    public static void setDebugging(boolean isDebugging) { debugging = isDebugging; }
    
    /**
     * Public, shared across the program, and null until something assigns it.
     */
    public static Image frameIconImage = null;
    
    /** Set by the first search for a shared directory, so later searches run silently. */
    private static boolean searchedYet = false;
    
    /** Find the shared directory - first by looking at the registry (on Windows) for the media folder,
        and if it isn't there, then searching for it with MiscIO.findFile. */
    public static File findSharedDirectory(String relPath) {    
        File dir = null;
        
        if (OSTricks.usingWindows) {
            // The registry folder is joined to `relPath` with the platform separator, for example
            // the media folder plus `Clipart` gives a `Clipart` folder under it.
            String p = Registry.getT4LMediaFolder()+File.separator+relPath;
            if (p != null) {            
                File f = new File(p);
                // The registry candidate is kept only when it exists, is readable and is a
                // directory; anything else falls through to the search.
                if (f.exists() && f.canRead() && f.isDirectory()) {
                    dir = f;
                }
            }
        }
        
        // We don't have the directory in the registry so search for it
        if (dir == null) {
            if (!searchedYet) {
                // The first search reports its progress to standard output; passing null for later
                // searches keeps them quiet.
                dir = com.t4l.io.MiscIO.findFile(relPath, System.out, false);
                searchedYet = true;
            } else { // If this isn't the first search, look silently
                dir = com.t4l.io.MiscIO.findFile(relPath, null, false);
            }// if
        }
        
        if (dir != null) {
            // A search result is returned only if it still exists; otherwise the method yields
            // null instead of a stale `File`.
            if (dir != null && dir.exists()) {
                return dir;
            }
            return null;
        } else {
            return null;
        }
    }
    
    /**
       Loads an image resource. Paths are resolved like Class.getResource:
           /foo/bar (which is an absolute path)
           foo/bar (which is relative to the package of this class)        
     */
    public static BufferedImage getImage(String resource) {
        // A null name is rejected with the same localized message used for a missing resource.
        if (resource == null) {
            throw new NullPointerException(Messages.getString("Tech4Learning.MissingResourceError")); //$NON-NLS-1$
        }
        
        // Relative paths such as "foo/bar" resolve against the com/t4l package, and paths
        // starting with "/" resolve from the classpath root.
        URL instance = Tech4Learning.class.getResource(resource);
        // `getResource` returns null for a path that is not on the classpath, which is turned into
        // an exception naming the path.
        if (instance == null) {
            throw new NullPointerException(Messages.getString("Tech4Learning.MissingResourceError") + ": \"" + resource + "\""); //$NON-NLS-1$
        }
        return ImageUtilities.getBufferedImage(instance);
    }
    
    /**
        Create a custom cursor from an image resource.
       
        The cursor image has the best cursor size the toolkit reports for the image's size;
        the image is drawn into its top-left corner.
    */
    public static Cursor createCursor(String imageResourceLoc, Point hotPoint, String name) {
        // Missing resources surface as `NullPointerException` from `getImage`; the check below
        // also covers a null result from `ImageUtilities`.
        BufferedImage cursorImage = getImage(imageResourceLoc);
            
        if (cursorImage == null) {
            throw new NullPointerException(Messages.getString("Tech4Learning.MissingResourceError") + ": \"" + imageResourceLoc + "\""); //$NON-NLS-1$
        }
            
        Toolkit tk = Toolkit.getDefaultToolkit();
        // For example, a 16x16 image on a toolkit that prefers 32x32 yields a 32x32 cursor image;
        // an image larger than the best size is clipped when drawn.
        Dimension d = tk.getBestCursorSize(cursorImage.getWidth(), cursorImage.getHeight());
            
        BufferedImage bi = ImageUtilities.checkoutImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB, true);
        
        Graphics2D g2d = bi.createGraphics();
            
        // Drawing at the origin keeps image coordinates unchanged, so a `hotPoint` of (3,3) in the
        // source image is also (3,3) in the cursor.
        g2d.drawImage(cursorImage, 0, 0, null);
            
        // Releases the graphics context before the image is passed to the toolkit.
        g2d.dispose();
            
        Cursor cursor = tk.createCustomCursor(
                bi, 
                hotPoint,
                name);
            
        return cursor;
    }
    
    
    public static ImageIcon getIcon(String imageResourceLoc) {
        // A missing resource propagates as `NullPointerException` from `getImage`.
        BufferedImage i = getImage(imageResourceLoc);
    
        return new ImageIcon(i);
    }
    public static ImageIcon getPIcon(String imageResourceLocMac,String imageResourceLoc) {
        // Only the resource for the current platform is loaded, so a missing non-Mac image does
        // not fail on a Mac.
        if(OSTricks.usingMac)
            return new ImageIcon(getImage(imageResourceLocMac));
            
        return new ImageIcon(getImage(imageResourceLoc));
    }
            
}
