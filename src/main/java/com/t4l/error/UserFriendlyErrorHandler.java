/*
 * Turns selected throwables into a short localized message shown in an error dialog on the event
 * thread. It returns true when it did so and false to let other handlers take the throwable. User
 * cancellations and stack-trace markers are claimed without any dialog.
 */
package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.error.resources.Messages;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.util.MissingResourceException;

import javax.swing.SwingUtilities;

public class UserFriendlyErrorHandler implements ErrorHandler {
    private static String GENERIC = null;
    public boolean handleThrowable(Throwable t) {
        if (GENERIC == null) {
            GENERIC = Messages.getString("UserFriendlyErrorHandler.UnknownError");
        }
        if (t instanceof UserCancelledException) {
            return true;
        }
		if ("Stack trace".equals(t.getMessage())) {
			//throwables made only to record a stack trace are not shown
			return true;
		}
        // Checks run in order and a later match overrides an earlier one; s stays null for a
        // throwable with an ordinary message and none of the listed types.
        String s = null;
        if (t.getMessage() == null) {
            s = GENERIC;
        } else if (t.getMessage().equals("/ by zero")) {
            s = GENERIC;
        }
        if (t instanceof MissingResourceException) {
            s = Messages.getString("UserFriendlyErrorHandler.MissingResource");
        }
        if (t instanceof OutOfMemoryError) {
            s = Messages.getString("UserFriendlyErrorHandler.MemoryError");
            s += "\n";
            s += Messages.getString("UserFriendlyErrorHandler.SaveAndExit");
        }
        if (t instanceof ClassCastException) {
            s = GENERIC;
        }
        if (t instanceof IndexOutOfBoundsException) {
            String m = t.getMessage();
            try {
                // Only a message that is a bare integer, e.g. "5", maps to the generic text;
                // "Index: 5, Size: 3" fails to parse and leaves s as it was.
                Integer.parseInt(m);
                s = GENERIC;
            } catch (Exception ex) {
            }
        }
        if (s != null) {
            // An OutOfMemoryError carries the save-and-exit note already, so it is not added again.
            if (t instanceof Error && !(t instanceof OutOfMemoryError)) {
                // E.g. a StackOverflowError with no message shows the generic text plus the
                // save-and-exit note.
                s += "\n";
                s += Messages.getString("UserFriendlyErrorHandler.SaveAndExit");
            }
            showErrorDialog(s);
            return true;
        }
        return false;
    }

    public static void showErrorDialog(final String msg) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Checked when the runnable runs, not when it is queued, so no dialog appears once
                // quitting has begun.
                if (WindowManager.isTryingToQuit()) {
                    return;
                }
                MessageDialog.showErrorDialog(WindowManager.getForemost(), msg);
            }
        });
    }
}
