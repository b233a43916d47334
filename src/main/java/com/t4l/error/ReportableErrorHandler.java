/*
 * Decides whether a throwable is worth offering as a session-log report; ErrorManager's dialog
 * asks it through reportThrowable. Here true means reportable and false means the throwable is
 * ignored for reporting.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.NonReportableException;
import com.t4l.debug.Debugger;

public class ReportableErrorHandler implements ErrorHandler {
	
    /**
     * Shared instance behind reportThrowable; the protected constructor leaves creation to this
     * class and its subclasses.
     */
    static ReportableErrorHandler runtime = new ReportableErrorHandler();
    
    protected ReportableErrorHandler() {
    }
    
    public static boolean reportThrowable(Throwable t) {
        if (t == null) {
            return false;
        }
        return runtime.handleThrowable(t);
    }
    
    //Throwables matching any of these are not reported
    public static String[] ignoredList = new String[] {
        "com.t4l.io.FileLockedException",
        "com.t4l.OSTricks.openFile",
        "com.t4l.io.remote.RemoteConnectionException",
        "com.t4l.io.UnsupportedFileException",		
        "The process cannot access the file because another process has locked a portion of the file", //Windows file error
        "at java.io.WinNTFileSystem.createFileExclusively",
        "Attempt to insert a node into itself",
		"com.t4l.action.LockedException",
    };
    
    public boolean handleThrowable(Throwable t) {
        String trace = ErrorManager.getStackTrace(t);
        // The direct cause's trace is appended, so a pattern found only there also blocks
        // reporting.
        if (t.getCause() != null) {
        	trace += "\n" + ErrorManager.getStackTrace(t.getCause());
        }
        if (t instanceof DebuggerException || t instanceof NonReportableException) {
            if (Debugger.isDebugging()) {
                System.err.println("ReportableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + trace);
            }
            return false;
        }
        String s = t.toString();
        for (int l = 0; l < ignoredList.length; l++) {
            // Any substring match in the combined trace or in toString makes the throwable
            // non-reportable, e.g. a trace through com.t4l.OSTricks.openFile.
            if (trace.indexOf(ignoredList[l]) != -1 || s.indexOf(ignoredList[l]) != -1) {
                System.err.println("ReportableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + trace);
                return false;
            }
        }
        return true;
    }
}
