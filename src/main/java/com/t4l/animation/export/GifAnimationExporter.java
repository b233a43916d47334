/*
 * Writes an animation to a file as an animated GIF, using palette, dithering and loop settings
 * read from preference keys prefixed by the movie type. A single ARGB buffer is reused for every
 * painted frame. When the optimized setting is on, a first pass feeds sampled frames to a color
 * reducer to build the palette. Otherwise a fixed grayscale ramp or a fixed 256-entry table is
 * used. A second pass repaints each frame into the GIF, and then the loop count and frame delays
 * are set before encoding.
 */
package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.awt.ColorReducer;
import com.t4l.error.ErrorManager;
import com.t4l.gif.Gif;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFrame;

/**
 * This is a class to convert animations to animated GIFs
 */
public class GifAnimationExporter implements AnimationExporter {

  /**
   * Localized text for the dialog title, the progress notes and the settings descriptions.
   */
  public static final Strings strings = new Strings("com/t4l/animation/export/GifExport");

  public boolean isMovieTypeEditable(String movieType) {
    return true;
  }

  /**
   * Returns whether the movie was changed
   */
  public boolean editMovieType(String movieType, JFrame parent, Animation a, PreferenceManager prefs){
      GifAnimationPanel p = new GifAnimationPanel(prefs);
      // The settings panel is modal, and a change is reported only when the dialog returns 1.
      int rv = p.showDialog(parent, strings.get("SettingsDialogName"), true, false);
      return rv == 1;
  }

  public String[] getMovieTypes() { return new String[] { "gif" }; }

  public File exportMovie(Animation a, 
                          String movieType, 
                          FeedbackMonitor fm, 
                          File dest, 
                          PreferenceManager prefs) {
    FileOutputStream fos = null;
    try {
        BufferedImage bi = null;
        Graphics2D graphics = null;
        fos = new FileOutputStream(dest);
        // Both passes paint into this buffer through the same Graphics2D.
        bi = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_ARGB);
        graphics = bi.createGraphics();

        IndexColorModel c = null;
        // Progress is start + percent × (share of frames done). By default the writing pass alone
        // spans 0 to 100.
        float percent = 1;
        int start = 0;
        if (movieType==null) movieType="default";

        if (prefs.getBoolean(movieType+".gifAnimationExport.optimized", true)) {
            ColorReducer cr = null;
            int interval = 1;
          cr = new ColorReducer();
          // Only every interval-th frame is sampled. For example, an interval of 3 over 10 frames
          // samples frames 0, 3, 6 and 9.
          interval = prefs.getInt(movieType+".gifAnimationExport.colorFromFrames", 1);
          percent = .5f;
          start = 0;
          for (int x = 0; x < a.getFrameCount(); x += interval) {
              a.paint(graphics, x);
              cr.addImage(bi);
              if (fm != null) {
                if (fm.isDone()) throw new UserCancelledException();
                // Example: with 10 frames at x=4, 0 + 0.5 × 50 = 25, so progress is 25 after
                // rounding by +0.5.
                fm.setProgress((int)(start+percent*((x+1)*100f/a.getFrameCount()) + 0.5f));
                fm.setNote(strings.get("CollectingColors"));
              }
          }
          cr.reduceTo(prefs.getInt(movieType+".gifAnimationExport.colors",  256));
          // Once the color pass has used 0 to 50, the writing pass reports 50 to 100.
          c = cr.getIndexColorModel(true);
          start = 50;
        } else {
            if (prefs.getBoolean(movieType+".gifAnimationExport.grays", false)) {
                byte[] gray = new byte[prefs.getInt(movieType+".gifAnimationExport.colors", 256)];
                // The ramp is evenly spaced from 0 to 255. For example, 4 colors give 0, 85, 170
                // and 255.
                for (int i=0; i<gray.length; ++i) gray[i] = (byte)((i) * 255 / (gray.length-1));
                c = new IndexColorModel(8, gray.length, gray, gray, gray);
            } else {
                int[] rgb_values = new int[256];
                // Entries 0 to 215 are the 6x6x6 colour cube, each channel in steps of 51.
                for (int i=0; i<216; ++i) rgb_values[i] = (i/36*51)<<16 | (i/6%6*51)<<8 | (i%6*51);
                // The remaining 40 entries get the values 0 to 249 in steps of about 6, held in
                // the low (blue) byte of the packed RGB.
                for (int i=216; i<256; ++i) rgb_values[i] = (i-216)*256/40;
                   // The 8-bit palette has no alpha and no transparent index (-1), with byte pixel
                   // storage (transfer type 0).
                   c = new IndexColorModel(8, 256, 
                                           rgb_values, 
                                           0, false, -1, 0);
            }
        }

      Gif gif = new Gif(c, a.getFrameCount());
      gif.setLogicalDisplay(new Dimension(a.getWidth(), a.getHeight()), -1);

      boolean dither = prefs.getBoolean(movieType+".gifAnimationExport.diffusion", false);
      int loop = 65535;
      for (int x = 0; x < a.getFrameCount(); ++x) {
          // The transform is reset and the buffer is cleared to transparent, then SrcOver is
          // restored. Without this, each frame would draw over the previous one or under a
          // leftover transform.
          graphics.setTransform(new AffineTransform());
          graphics.setComposite(AlphaComposite.Clear);
          graphics.fillRect(0, 0, a.getWidth(), a.getHeight());
          graphics.setComposite(AlphaComposite.SrcOver);
          a.paint(graphics, x);
          // Error diffusion is applied only when the diffusion preference is on.
          gif.addFrame(bi, dither);
          if (fm != null) {
            if (fm.isDone()) throw new UserCancelledException();
            fm.setProgress((int)(start+percent*((x+1)*100f/a.getFrameCount()) + 0.5f));
            fm.setNote(strings.get("WritingImages"));
          }
      }
      // For example, a stored 3 plays becomes a GIF loop count of 2, and 2 plays becomes 1.
      loop = prefs.getInt(movieType+".gifAnimationExport.loop",  65535);
      // The stored value is the number of plays. 65535 means loop forever, which is written to the
      // GIF as a loop count of 0; else the GIF counts the repeats after the first play, and a
      // single play writes no loop count (-1).
      if (loop==65535) loop = 0;
      else loop = loop>1 ? loop-1 : -1;
      gif.setLoopCount(loop);

      // GIF frame delays are counted in hundredths of a second. They are set only after every
      // frame has been added.
      for (int i=0; i<a.getFrameCount(); ++i) gif.getFrameAt(i).setDelay(a.getFrameLength(i, 100));

      gif.encode(fos);
    } catch (UserCancelledException e) {
      // Cancellation goes back to the caller. Any other failure is logged and turns into a null
      // result.
      throw e;
    } catch (Exception e) {
      ErrorManager.println(e);
      e.printStackTrace();
      return null;
    } finally {
        // Closing is attempted after success, failure and cancellation alike. A close failure is
        // only printed.
        try{
            fos.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    // The destination is returned only after encoding finished.
    return dest;
  }

  /**
   * The fileType argument is ignored, and the "default" keys are always read. The text is a
   * palette phrase, a separator and a loop phrase. Grays is checked before basic, and basic before
   * the color count.
   */
  public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
      String movieType = "default";
      String description = "";
      int num_colors = prefs.getInt(movieType+
                                    ".gifAnimationExport.colors", 
                                    256);
      if (prefs.getBoolean(movieType+".gifAnimationExport.grays", 
                           false)) {
          description = strings.get("Grays", num_colors)+
              strings.get("ListSeparator");
      } else if (prefs.getBoolean(movieType+
                                  ".gifAnimationExport.basic",  
                                  false)) {
          description = strings.get("BasicPalete")+
              strings.get("ListSeparator");
      } else {
          description = strings.get("Colors", num_colors)+
              strings.get("ListSeparator");
      }
      int loop = prefs.getInt(movieType+
                              ".gifAnimationExport.loop",  
                              65535);
      // The stored loop value counts plays: 65535 means forever, 1 means once, and any other value
      // is shown as a count.
      if (loop==65535) {
          description += strings.get("LoopForever");
      } else if (loop==1) {
          description += strings.get("LoopOnce");
      } else {
          description += strings.get("LoopXTimes", loop);
      }
      // The second element is the unsupported-audio text, and the third is null.
      return new Object[] {description, strings.get("UnsupportedAudio"), null};
  }
}
