/*
 * Routes reported throwables to registered handlers and shows them to the user. Loading the class
 * installs ErrorFilter on System.out and System.err and registers the two built-in handlers, so
 * initialize() only needs to trigger that load. catchError asks handlers newest first until one
 * claims the throwable, and getStackTrace renders a throwable into a shared byte buffer.
 * showErrorDialog queues an ErrorHolder and schedules errorWatcher on the Swing event thread,
 * which merges queued errors into one option dialog and may offer to upload the session log.
 */
package com.t4l.error;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.resources.Messages;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.window.WindowManager;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class ErrorManager {
    
    /**
     * Searched from the end by catchError, so a handler added later is asked before those added
     * earlier.
     */
    private static Vector errorHandlers = new Vector();
    
    /* These are used for pretty-printing exceptions.*/
    private static ByteArrayOutputStream byteStream = null;
    /**
     * Prints into byteStream, and is also the lock that keeps concurrent getStackTrace calls from
     * mixing their output in the shared buffer.
     */
    private static PrintStream carbonCopy = null;
    /**
     * Created on first use; entries are never removed, so an identical trace is printed at most
     * once per run.
     */
    private static Vector printedMessages = null;
    
    public static void dumpOnce() {
        // The trace is taken inside getStackTrace, so it records the path that led here; each
        // distinct call path prints once.
        String st = ErrorManager.getStackTrace();
        ErrorManager.printOnce(st);
    }

    
    public static void initialize() {
        //We don't do anything because we've already done initialization
        //as part of the static block
    }
    
    
    static {
        if (!(System.out instanceof ErrorFilter)) {
            System.setOut(new ErrorFilter(System.out));
        }
        if (!(System.err instanceof ErrorFilter)) {
            System.setErr(new ErrorFilter(System.err));
        }
        // Registered in this order, so IgnorableErrorHandler is consulted before
        // DefaultErrorHandler.
        addErrorHandler(new DefaultErrorHandler());
        addErrorHandler(new IgnorableErrorHandler());
        byteStream = new ByteArrayOutputStream();
        carbonCopy = new PrintStream(byteStream);
    }
    
    public static void addErrorHandler(ErrorHandler e) {
        errorHandlers.add(e);
    }
    
    public static void removeErrorHandler(ErrorHandler e) {
        errorHandlers.remove(e);
    }

    public static void catchError(Throwable t) {
        // Thread stops and user cancellations are dropped silently, without consulting any
        // handler.
        if (t instanceof ThreadDeath) {
            return;
        }
        if (t instanceof UserCancelledException) {
            return;
        }
        for (int l = errorHandlers.size()-1; l >= 0; l--) {
            ErrorHandler e = (ErrorHandler)errorHandlers.elementAt(l);
            if (e.handleThrowable(t)) {
                return;
            }
        }
        // Reached only when no handler returns true, including when the list is empty.
        System.err.println("The ErrorManager wasn't correctly initialized, so the error " +
                            t + " " +
                           "was not correctly reported.");
    }
    

    
    public static String getStackTrace() {
        return getStackTrace(new Exception("Stack Trace"));
    }
    
    public static String getStackTrace(Throwable t) {
        String msg = "";
        String result = null;
        
        synchronized (carbonCopy) { //only one thread at a time, please
            try {
                // The message falls back from the localized message to toString to the
                // UnknownError text plus the class name; e.g. new Exception() has a null message
                // and yields "java.lang.Exception".
                msg = t.getLocalizedMessage();
                if (msg == null || msg.equals("")) {
                    msg = t.toString();
                }
                if (msg == null || msg.equals("")) {
                    msg = Messages.getString("ErrorManager.UnknownError") + ": " + t.getClass().getName();
                }
                t.printStackTrace(carbonCopy);
            } catch (Throwable t2) {
                try {
                    //this is weird, trying to describe a throwable
                    //threw a throwable.
                    carbonCopy.println("A serious error occurred while trying to describe a " + 
                                        t.getClass().getName() + ":\n");
                    t2.printStackTrace(carbonCopy);
                } catch (Throwable t3) {
                    carbonCopy.println("Two serious errors occurred while trying to describe an error.");
                }
            }
            // Reading and resetting inside the lock leaves the buffer empty for the next caller;
            // the result is the message, a newline and the printed trace.
            result = byteStream.toString();
            byteStream.reset();
        }
        return msg + "\n" + result;
    }


    public static void println(Throwable t) {
        String result = getStackTrace(t);
        System.err.println(result);
    }
    
    public static boolean printOnce(Throwable t) {
        return printOnce(getStackTrace(t));
    }

    public static boolean printOnce(String trace) {
        if (printedMessages == null) {
            printedMessages = new Vector();
        }
        // Matching is by whole-string equality, so two traces that differ in any line, the message
        // included, are both printed.
        if (!printedMessages.contains(trace)) {
            printedMessages.add(trace);
            System.err.println(trace);
            return true;
        }
        return false;
    }
    

    static Font defaultFont = new Font("Default", Font.PLAIN, 12);
    static Frame errorFrame = null;
    static JPanel errorPanel = null;
    static JLabel warningLabel = null;
    static JTextArea textArea = null;
    static JScrollPane scrollPane = null;
    static JLabel introLabel = null;
    static Vector errors = new Vector();
    static Object errorDialogLock = new Object();
    /**
     * True while the option dialog is open; errorWatcher runs nested in its modal loop then only
     * append text to it.
     */
    static boolean showingError = false;
    /**
     * Public hold count: while it is positive, errorWatcher defers the dialog instead of showing
     * it.
     */
    static public int lockedErrorDialog = 0;


    static public void showErrorDialog(Throwable t, boolean showException, boolean showStack) {
        if (showStack) {
            println(t);
        }
        String msg = t.getLocalizedMessage();
        if (msg == null) {
            msg = t.getMessage();
        }
        if (msg == null) {
            msg = t.toString();
        }
        showErrorDialog(t, msg, showException);
    }

    static public void showErrorDialog(String msg) {
        // Text-only error with no throwable and no exit note, so a dialog for it alone gets only
        // the close button.
        showErrorDialog(null, msg, false);
    }

    static public void showErrorDialog(final Throwable t, String msg, final boolean showException) {

    	// Built once and reused by every later dialog; its rows are the intro label, the expanding
    	// scroll pane and the warning label.
    	if (errorPanel == null) {
    		errorPanel = new JPanel(new GridBagLayout());
    		
    		textArea = new JTextArea( 6, 30 );
    		textArea.setLineWrap(true);
    		textArea.setWrapStyleWord(true);
    		textArea.setEditable(false);
    		textArea.setOpaque(false);
    		textArea.setFont(defaultFont);
    		textArea.setTabSize(2);
    		textArea.setFont(new Font("dialog", Font.PLAIN, 10));
    		
    		scrollPane = new JScrollPane(textArea);
    		scrollPane.setAutoscrolls(true);
    		scrollPane.getVerticalScrollBar().setValue(0);
    		
    		GridBagConstraints c = new GridBagConstraints();
    		c.gridx = 0;
    		c.gridy = 0;
    		c.weightx = 1.0; //take the full width
    		c.weighty = 0.0; //don't expand
    		c.fill = GridBagConstraints.HORIZONTAL;
    		
    		introLabel = new JLabel(Messages.getString("ErrorManager.DialogLabel")+":");
    		
    		errorPanel.add(introLabel, c);
    		c.gridy = 1;
    		c.weighty = 1.0; //significant expansion
    		c.fill = GridBagConstraints.BOTH;
    		
    		errorPanel.add(scrollPane, c);
    		c.gridy = 2;
    		c.weighty = 0.0; //don't expand
    		c.fill = GridBagConstraints.HORIZONTAL;
    		
    		warningLabel = new JLabel();
    		errorPanel.add(warningLabel, c);
        }
    	
    	String shouldExit = "";
    	if (showException) {
    		shouldExit = Messages.getString("ErrorManager.SaveAndExitMessage");
    	} 
        
        String[] s = new String[2];
        s[0] = msg;
        s[1] = shouldExit;
        // Queued and handed to the event thread, where errorWatcher drains the queue; each call
        // schedules a run, and a run that finds the queue empty shows nothing.
        errors.add(new ErrorHolder(t, s));
        
        SwingUtilities.invokeLater(errorWatcher);
        
    }

    static Runnable errorWatcher = new Runnable() {
    	// Fixed when this runnable is created with the class, so the 300000 ms (five minute) limit
    	// counts from class load, not from each error.
    	final long start = System.currentTimeMillis();
    	public void run() {
    		// While lockedErrorDialog is positive the dialog is held back and polled every 100 ms
    		// by a timer, so the event thread stays free; once past the limit the count drops by one
    		// per poll until it reaches zero.
    		if (lockedErrorDialog > 0) {
    			if (WindowManager.isTryingToQuit()) {
    				lockedErrorDialog = 0;
    			}
    			if (System.currentTimeMillis() - start > 300000) {
    				lockedErrorDialog--;
    			}
    			if (lockedErrorDialog > 0) {
    				// Each poll schedules a fresh one-shot timer, whose action runs on the event
    				// thread.
    				Timer timer = new Timer(100, new ActionListener() {
    					public void actionPerformed(ActionEvent e) {
    						run();
    					}
    				});
    				timer.setRepeats(false);
    				timer.start();
    				return;
    			}
    		}
    		if (lockedErrorDialog < 0) {
    			lockedErrorDialog = 0;
    		}
    		if (lockedErrorDialog == 0) {
    			
    			//find somewhere to put this
    			Frame f = WindowManager.getForemost();
    			
    			// With no foremost window, an unshown Frame is created once and reused as the
    			// parent.
    			if (f == null) {
    				if (errorFrame == null) {
    					errorFrame = new Frame();
    				}
    				f = errorFrame;
    			}
    			
    			// These keep the first message, the first exit note and the first non-null
    			// throwable seen, and are not reset between dialogs within one run.
    			String defaultMsg = null;
    			String extra = null;
    			Throwable t = null;
    			
    			//keep going until we've displayed all the errors
    			while (errors.size() > 0) {
    				StringBuffer sb = new StringBuffer();
    				// Takes errors until the queue is empty, so all of them go into one dialog's
    				// text.
    				while (errors.size() > 0) {
    					//we grab more all the time because new ones may come along
    					//while we're processing

    					ErrorHolder eh = (ErrorHolder)errors.remove(0);
    					Throwable t1 = eh.t;
    					String[] arr = eh.msg;
    					sb.append(arr[0] + "\n");
    					// Keeps the longest warning seen, so a save-and-exit note from any queued
    					// error stays visible until that dialog closes.
    					if (arr[1].length() > warningLabel.getText().length()) {
    						warningLabel.setText(arr[1]);
    					}
    					if (defaultMsg == null) {
    						defaultMsg = arr[0];
    					}
    					if (extra == null) {
    						extra = arr[1];
    					}
    					if (t == null) {
    						t = t1;
    					}
    				}
    				textArea.setText(textArea.getText() + sb.toString() + "\n");
    				// A dialog is already open, because this run is nested in its modal loop, so
    				// the new text has been added to it and nothing more is shown.
    				if (showingError) {
    					return;
    				}
    				synchronized (errorDialogLock) {
    					showingError = true;
    					if (!WindowManager.isTryingToQuit()) {

    						float size = PreferenceManager.nonroaming.getFloat("dialog.font.size", 12f);
    						MiscAWT.setFontSize(errorPanel, size, true);

    						Object[] buttonLabels = null;
    						// The send-log button is offered only when a log upload is possible
    						// and ReportableErrorHandler rates the kept throwable reportable; a
    						// null throwable never is.
    						if (!SessionManager.canUploadSessionLog() || !ReportableErrorHandler.reportThrowable(t)) {
    							buttonLabels = new Object[] {
    								Messages.getString("ErrorManager.DialogButton"),
    							};
    						} else {
    							buttonLabels = new Object[] {
    								Messages.getString("ErrorManager.DialogButton"),
    								Messages.getString("ErrorManager.DialogSendLog"),
    							};
    						}

    						int answer = JOptionPane.showOptionDialog(
    								f, 
    								errorPanel,
    								Messages.getString("ErrorManager.DialogTitle"),
    								JOptionPane.YES_NO_OPTION,
    								JOptionPane.ERROR_MESSAGE,
    								null,
    								buttonLabels,
    								buttonLabels[0]);
    						
    						// Cleared after the dialog closes so the next dialog starts empty; the
    						// outer loop then shows any errors queued meanwhile.
    						textArea.setText("");
    						warningLabel.setText("");
    						showingError = false;
    						
    						// Index 1 is the send-log button, which exists only in the two-button
    						// layout; closing the window returns a negative answer.
    						if (answer == 1) {
    							//Now send a session log
    							if (extra == null || extra.length() == 0) {
    								// With no exit note, the first message doubles as the note
    								// sent with the log.
    								extra = defaultMsg;
    							}
    		            		
    							SessionManager.uploadSessionLog(extra, defaultMsg, false);
    						}
    					}
    				}
    			}
    			//done displaying errors
    			return;
    		}
    		return;
    	}
    };
    
}
