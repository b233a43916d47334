/*
 * Wraps a PrintStream so that passing a Throwable to println(Object) also reports it. The
 * throwable is echoed to the wrapped stream unless it is a DebuggerException, then handed to
 * ErrorManager.catchError. Other output passes through unchanged; ErrorManager installs one on
 * System.out and System.err.
 */
package com.t4l.error;

import com.t4l.DebuggerException;

import java.io.PrintStream;

class ErrorFilter extends PrintStream {

  PrintStream original = null;
  public ErrorFilter(PrintStream original) {
    super(original);
    this.original = original;
  }
  public void print(String s) {
    original.print(s);
  }
  public void println(String s) {
    original.println(s);
  }
  /**
   * A failure while echoing the throwable is described on System.err and does not stop the report
   * below.
   */
  public void println(Object s) {
    if (s instanceof Throwable) {
      try {
        if (! (s instanceof DebuggerException)) {
          original.println(s);
        }
      } catch (Throwable t2) {
        try {
          String err = ErrorManager.getStackTrace(t2);
          System.err.println("A serious error occurred.  A throwable was being reported, and when it was printed the console it threw another throwable:\n" + err);
        } catch (Throwable t3) {
          System.err.println("Three serious errors occurred; trying to describe the first two failed, so I'm giving up.");
        }
      }
      try {
        ErrorManager.catchError((Throwable)s);
      } catch (Throwable t2) {
        // If the handlers themselves throw, a plain placeholder throwable is reported in place of
        // the original.
        ErrorManager.catchError(new Throwable("An error occured."));
      }
    } else {
      original.println(s);
    }
  }
  public void print(Object s) {
    if (s == null || s.toString() == null) {
      original.print("null");
    } else {
      original.print(s);
    }
  }
}
