/*
 * Swallows throwables treated as harmless: it claims any DebuggerException, logging it only while
 * debugging, and any throwable whose rendered trace or toString contains a list entry, logging it
 * to System.err. Claiming returns true, which ends ErrorManager's handler search; anything else
 * returns false and passes on.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.debug.Debugger;

public class IgnorableErrorHandler implements ErrorHandler {
    
    /**
     * Plain substring patterns, public and mutable; entries that carry a file and line number,
     * such as "BasicListUI.java:1154", match only that exact frame.
     */
    public static String[] list = new String[] {
        "VFramePeer.installMenusNow",
        "com.apple.mrj.internal.awt.frames.VFramePeer.removeMenusNow",
        "BufferedInputStream.ensureOpen",
        "PNGImageDecoder.produceImage",
        "nl.kluivers.joris.plist.XMLPlistSerializer.plistFromData(XMLPlistSerializer.java",
        "JPEGImageDecoder.readImage",
        "javax.swing.plaf.basic.BasicListUI.updateLayoutState(BasicListUI.java:1154)",
        "javax.swing.plaf.basic.BasicListUI.getHeight(BasicListUI.java:883)",
        "apple.awt.CDropTargetContextPeer.flushEvents(CDropTargetCo",
        "javax.swing.MenuSelectionManager.processMouseEvent", 
        "com.apple.mrj.swing.CarbonMDEF.safeEventHandler(CarbonMDEF.java:511)",
        "com.apple.mrj.swing.ScreenMenu.updateItems(ScreenMenu.java:125)",
        "CarbonMDEF.MenuDef",
        "javax.swing.plaf.basic.BasicListUI.updateLayoutState",
        "apple.laf.AquaBasicTabbedPaneUI",
        "java.awt.Component.updateCursorImmediately",
        "apple.laf.AquaFileView.resolveAlias",
        "javax.swing.plaf.basic.BasicTableUI.paintCell", 
        "javax.swing.plaf.basic.BasicListUI.getHeight",
        "javax.swing.plaf.basic.BasicProgressBarUI.updateSizes",
        "com.t4l.swing.ScrollablePreview.calculateTransform",
        "javax.swing.plaf.basic.BasicListUI.convertLocationToRow",
        "javax.swing.plaf.basic.BasicListUI.paintCell",
        "no QTJNative in java.library.path",
    };
    
    public boolean handleThrowable(Throwable t) {
        // Rendered first because the same text is both searched and logged.
        String trace = ErrorManager.getStackTrace(t);
        if (t instanceof DebuggerException) {
            if (Debugger.isDebugging()) {
                System.err.println("IgnorableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occured:\n" + trace);
            }
            return true;
        }
        String msg = t.toString();
        for (int l = 0; l < list.length; l++) {
            // The first matching entry wins; e.g. a NullPointerException thrown inside
            // BasicTableUI.paintCell is logged and claimed without reaching later handlers.
            if (trace.indexOf(list[l]) != -1 || msg.indexOf(list[l]) != -1) {
                System.err.println("IgnorableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + trace);
                return true;
            }
        }
        return false;
    }
}
