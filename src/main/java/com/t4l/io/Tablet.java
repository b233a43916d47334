package com.t4l.io;

import com.t4l.OSTricks;

import java.lang.reflect.Method;

/**
 * Allows obtaining tablet information to handle drawing pressure and drawing
 * aids. Initialize is invoked when the class is loaded. Close should be called
 * prior to exit.
 */
public class Tablet {

   /** True if the class has been set up yet. */
   static boolean inited = false;

   /**
    * A reflection reference to a tablet class that we can access.
    */
   static Class tab;

   static {
      // This runs before the static fields declared below it are initialized, so initialize() must
      // not depend on them.
      initialize();
   }

   /** The object used to lock the tablet */
   static Object lock = new Object();

   /** The time this object was last called (ms from epoch). */
   static long lastCall = -1;

   /** The previous pressure reading made. */
   static float pressure = -1.0f;

   /** True if the tablet is in eraser mode. */
   public static boolean eraser = false;

   /**
    * Does the initial setup for the tablet
    */
   public static void initialize() {
      if (inited) {
         return;
      }

      try {
         // windows is the easiest platform
         if (OSTricks.usingWindows) {
            // Windows 2000 is excluded from tablet support.
            try {
               // Any os.version string containing "2000" skips tablet setup, and tab stays null.
               if (System.getProperty("os.version").indexOf("2000") == -1) {
                  // initialize the tablet, which is another DLL.
                  tab = Class.forName("Jwintab");

                  // getVersion is called only to confirm that the native class responds; its
                  // result is not used.
                  Method method = tab.getMethod("getVersion", null);
                  method.invoke(tab, null);

                  Method open = tab.getMethod("open", null);
                  open.invoke(tab, null);
               }
            } catch (Throwable e) {
               // none of the tablet features will work. Bad tablet. No cookie.
               tab = null;
               return;
            }
         }
         // in mac os x we can do things using the Mac I/O jni
         else if (OSTricks.usingMac) {
            // only OS X 10.4 and newer are supported.
            if (getSystemVersion() < 10.03999) {
               tab = null;
               return;
            }

            try {
               tab = Class.forName("com.t4l.mac.jni.MacIO");

               Method open = tab.getMethod("tabletStartup", null);
               open.invoke(tab, null);
            } catch (Throwable e) {
               // See windows comment about tablet initialization failures.
               tab = null;
               return;
            }
         }
      } finally {
         // inited is set even when setup fails, so initialize() never retries.
         inited = true;
      }
   }

   /**
    * @return the OS version as a float (X.0Y, so 10.4 is 10.04 and 10.10 is 10.10)
    */
   private static float getSystemVersion() {
      String osVersion = System.getProperty("os.version");
      StringBuffer sb = new StringBuffer();

      // keep only the digits up to the second decimal point
      int i = 0;
      boolean foundDecimalYet = false;
      // Parsing stops at the second period, so "10.4.11" becomes 10.04, and "10.10" stays 10.10.
      while (i < osVersion.length()) {
         char ch = osVersion.charAt(i);
         if (Character.isDigit(ch)) {
            sb.append(ch);
         } else if (ch == '.') {
            if (!foundDecimalYet) {
               foundDecimalYet = true;
               sb.append('.');
            } else {
               // a double decimal point ends our fun
               i = osVersion.length();
            }
         } else {
            // throw out unrecognizable information
         }

         i++;
      }
      // A one-digit minor version gets a leading zero, so 10.4 sorts below 10.10.
      if (sb.indexOf(".") != -1 && sb.length() - sb.indexOf(".") == 2) {
         sb.insert(sb.indexOf(".") + 1, '0');
      }
      
      try {
         float f = Float.parseFloat(sb.toString());
         return f;
      } catch (Exception e) {
         // return a version number that will be hopefully too inexplicably low
         // to allow tablet functionality
         return 0;
      }
   }

   /**
    * Obtains information about the tablet and how hard it is being pressed.
    * In Windows, the raw value is divided by 1024.
    * 
    * @return the force from 0 to 1, or -1 if no reading is available
    */
   public static float getTabletPressure() {
      // have to establish the tablet classes before we can obtain information
      if (!inited) {
         // Calling this before initialization marks the tablet as permanently unavailable and then
         // throws.
         inited = true;
         tab = null;
         throw new RuntimeException(
                  "The tablet must be initialized prior to getting pressure.");
      }

      if (tab == null)
         return -1;

      pressure = -1.0f;
      if (OSTricks.usingWindows) {
         try {
            int res = 0;
            int[] arg = new int[6];

            Method get = tab.getMethod("getPacket", new Class[] { int[].class });
            Object result = get.invoke(tab, new Object[] { arg });
            res = ((Integer) result).intValue();

            if (res > 0) {
               float max = 1.0f * 1024;
               // On Windows the sixth packet value is divided by 1024, so a raw 512 gives 0.5. A
               // result of 0 or less means there is no packet, and the pressure stays at -1.
               pressure = arg[5] / max;

               // the eraser is pressed if this integer is negative
               eraser = arg[4] < 0;
            }
         } catch (Exception e) {
            // whatever, we can't get it
         }
      } else if (OSTricks.usingMac) {
         try {
            int res = 0;
            long timestamp = System.currentTimeMillis();

            float[] arg = new float[6];

            // On the Mac the fourth packet value is already the pressure, and any non-negative
            // result is accepted.
            Method get = tab.getMethod("getTabletPacket", new Class[] { float[].class });
            Object result = get.invoke(tab, new Object[] { arg });
            res = ((Integer) result).intValue();

            if (res >= 0) {
               pressure = arg[3];
            } else {
               pressure = -1.0f;
            }

            lastCall = timestamp;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return pressure;
   }

   /**
    * Puts the tablet into "shutdown" mode.
    */
   public static void close() {
      // if we can't use the tablet, then we shouldn't try to close it.
      if (tab == null) {
         // Only the Windows tablet class has a close step; on the Mac nothing is shut down.
         return;
      }

      if (OSTricks.usingWindows) {
         try {
            Method close = tab.getMethod("close", null);
            close.invoke(tab, null);
         } catch (Exception e) {
            // we can't call close because we don't have the method.
            // Guess we'll have to leave the tablet open.
            // Sorry if that causes any problems...
         }
      }
   }

}
