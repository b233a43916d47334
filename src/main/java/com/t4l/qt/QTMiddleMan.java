/*
 * Detects QuickTime for Java through reflection, so this class loads even without the library, and
 * keeps the results in static fields. The static initializer probes once; if the library is
 * missing or fails, it adds required\QTJava.zip under the working directory to the class path,
 * loads the native libraries and probes again.
 */
package com.t4l.qt;

import com.t4l.io.ClassPathHacker;

import java.lang.reflect.Method;

public class QTMiddleMan {

	private static Class sessionClass = null;
	private static boolean installed = false;
	private static boolean working = false;
	/** The value reported by QTSession.getQTVersion(), divided by 2^24.
	 */
	private static float version = -1;

	static {
		evaluate();
		//if it's actually workable on this platform, then we're fine, but otherwise, let's add from externals
		if(!installed || !working) {
			String d = System.getProperty("user.dir");
			try {
				ClassPathHacker.addFile(d+"\\required\\QTJava.zip");
				System.loadLibrary("QTJava");
				System.loadLibrary("QTJavaNative");
				evaluate();
			} catch(Throwable e) {
				System.err.println("QTMiddleMan: An error occurred while trying to load QT: "+e.getLocalizedMessage());
			}
		}
	}

	/**
	 * installed means the session class was found; working means a session opened and closed and
	 * the version was read.
	 */
	private static void evaluate() {
		installed = false;
		working = false;
		try {
			sessionClass = Class.forName("quicktime.QTSession");
			installed = true;
			try {
				Method m;
				m = sessionClass.getMethod("open", null);
				m.invoke(null, null);
				m = sessionClass.getMethod("close", null);
				m.invoke(null, null);
				m = sessionClass.getMethod("getQTVersion", null);
				Integer i = (Integer)m.invoke(null, null);
				// A reported 117440512 (7 × 2^24) gives 7.0.
				version = i.floatValue()/(1024f*1024f*16f);
				working = true;
			} catch(Throwable t) {
				working = false;
			}
		} catch(Throwable t) {
			installed = false;
		}
		System.out.println("QTMiddleMan Reports: installed="+installed+", working="+working+", internal version #="+version);
	}

	public static boolean isQTJavaInstalled() {
		return installed;
	}

	public static boolean isQTJavaWorking() {
		return working;
	}

	public static float getQTVersion() { return version; }
}
