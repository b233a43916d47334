/*
 * Abstract Swing frame for a canvas-based document editor. Edit commands such as copy, cut, paste,
 * duplicate, delete and select go first to the current VisualCanvasPanel; if it declines, the
 * frame's own selection-based versions run, performing AddAction or RemoveAction through the
 * selected document editor's ActionManager. Opened files go into a queue drained by one background
 * thread. That thread parses plain or zipped XML into a tree root, reports progress in a shared
 * modal feedback dialog, and passes the root to the subclass's loadDocument. Static state shared
 * by all frames drives an idle-time garbage collection job. DocumentManagerListener keeps menus,
 * title, canvas caching and the selection delegate in step with the document manager, and the
 * window's bounds and state are saved on dispose and restored by pack.
 */
package com.t4l.doc.swing;

import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.resources.Messages;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FontChooser;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.PaintableVector;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public abstract class ApplicationFrame extends JFrame implements HasDocumentManager, DocumentOpener {
    /**
     * Key under which each canvas (in its transient values) and each document editor keep their
     * Repaintable; RepaintableDelegate fetches the target through it.
     */
    protected static final String KEY_REPAINTABLE = "Repaintable";
    
    /**
     * Created in initialize only when useDefaultObjectMenu returns true; otherwise it stays null
     * and getObjectMenu returns null.
     */
    JMenu objectMenu;
    /**
     * Client-property key on the VisualCanvasPanel for a Vector of Points collected from coalesced
     * drag events, stored in panel coordinates and emptied on every press and release.
     */
    public static final String MOUSE_DRAGGED_LIST_KEY = "mouse dragged list";

    /**
     * Initialized during construction, before subclass fields are set, so getApplicationName must
     * not depend on them; a name containing "Frames" selects FakeModalDialog, anything else a
     * modal JDialog owned by this frame.
     */
    final JDialog feedbackDialog = getApplicationName().indexOf ("Frames") != -1 ? 
    		new FakeModalDialog (this) :
    		new JDialog (this, true);
    /**
     * Holds one FeedbackMonitor per running operation, stacked vertically; a null parent tells
     * showFeedbackMonitor the dialog has not been assembled yet.
     */
    JPanel progressBarPanel = new JPanel (new GridBagLayout ());
    /**
     * Same as the three-argument form with the progress starting at zero.
     */
    public FeedbackMonitor showFeedbackMonitor (String initialText, String dialogTitle) {
    	return showFeedbackMonitor (0, initialText, dialogTitle);
    }
    /**
     * The monitor is created on the event thread while the caller polls for it, and the modal
     * dialog shown there blocks, so calling this on the event thread is refused with an exception.
     * initialProgress is a fraction: 0.4 becomes progress 40 on the 0 to 100 scale.
     */
    public FeedbackMonitor showFeedbackMonitor (float initialProgress, String initialText, String dialogTitle) {
    	if (SwingUtilities.isEventDispatchThread())
    		throw new RuntimeException ("This method should not be called from the event dispatch thread, as it invokes a modal dialog.");

    	// Runs only on the first call: the progress panel goes in row 0, a 300 by 2 strut in row 1
    	// to fix the dialog's minimum width, and the Cancel button in row 2.
    	if (progressBarPanel.getParent() == null) {
        	final JButton cancel = new JButton (Messages.getString("ApplicationFrame.CancelButton")); //$NON-NLS-1$
        	cancel.addActionListener (new ActionListener () {
                public void actionPerformed (ActionEvent e) {
					// Cancel applies to every monitor in the panel, not only the newest, and the
					// dialog is re-packed after each one.
					for (int i=0; i<progressBarPanel.getComponentCount(); i++) {
    	        		Object component = progressBarPanel.getComponent (i);
        	    		if (component instanceof FeedbackMonitor) {
        	    			FeedbackMonitor m = (FeedbackMonitor) component;
        	    			m.cancel ();
        	    			feedbackDialog.pack();
        	    		}
        	    	}
                }
        	});
        	// The title follows the number of monitors, and removing the last monitor hides the
        	// dialog, which also ends its modal setVisible call.
        	progressBarPanel.addContainerListener (new ContainerListener () {
				public void componentAdded (ContainerEvent e) {
					adjustFeedbackDialogTitle ();
				}
				public void componentRemoved (ContainerEvent e) {
					if (progressBarPanel.getComponentCount() == 0)
						feedbackDialog.setVisible (false);
					adjustFeedbackDialogTitle ();
				}
        	});

        	feedbackDialog.getContentPane ().setLayout (new GridBagLayout ());

        	feedbackDialog.addWindowListener (new FeedbackDialogWindowListener (this));
        	
            GridBagConstraints c = new GridBagConstraints ();
            c.gridx = 0; c.gridy = 0; c.weightx = 1; c.weighty = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            feedbackDialog.getContentPane().add (progressBarPanel, c);
            
            c.gridy++; c.weighty = 0;
            JPanel widthEnforcer = new JPanel ();
            widthEnforcer.setPreferredSize (new Dimension (300, 2));
            feedbackDialog.getContentPane().add (widthEnforcer, c);
            
            c.gridy++; c.weighty = 0; c.fill = GridBagConstraints.NONE;
            c.insets = new Insets (0,0,5,0);
            feedbackDialog.getContentPane().add (cancel, c);
            feedbackDialog.setResizable (false);
    	}
    	// One-element array through which the event-thread runnable hands the new monitor back to
    	// the waiting caller.
    	final FeedbackMonitor monitor[] = new FeedbackMonitor[1];
    	Runnable runnable = new Runnable () {
	    	public void run () {
	    		FeedbackMonitor pm = null;
	    		if (pm == null) {
		    		pm = new FeedbackMonitor (initialText, 0, 100);
		    		// Each monitor removes itself from the panel once it reports done or
		    		// cancelled, so the dialog shrinks and finally hides.
		    		pm.addChangeListener (new ChangeListener () {
		    			
		    			// removes a finished or cancelled monitor from the panel
		    			class UpdateProgressDialogRunnable implements Runnable {
	    	    			Object obj;
	    	    			public UpdateProgressDialogRunnable (Object obj) {
	    	    				this.obj = obj;
	    	    			}
	    	    			public void run () {
	    	    				// A change event whose source is a component inside a monitor is
	    	    				// mapped to that component's parent, one level up only.
	    	    				if (!(obj instanceof FeedbackMonitor) && obj instanceof Component) 
	    	    					obj = ((Component) obj).getParent();
	    	    				
	    	    				if (obj instanceof FeedbackMonitor) {
	    	    					FeedbackMonitor m = (FeedbackMonitor) obj;
	    	    					// The isAncestorOf check keeps a second change event after
	    	    					// completion from removing the same monitor again.
	    	    					if ((m.isDone() || m.isCancelled()) && progressBarPanel.isAncestorOf (m)) {
	    	    						progressBarPanel.remove (m);
	    	    						feedbackDialog.pack();
	    	    					}
	    							adjustFeedbackDialogTitle ();
	    	    				}
	    	    			}
			    		}
		    			// Monitors can be updated from worker threads, so panel changes are
		    			// performed on the event thread, directly if already there.
		    			public void stateChanged (ChangeEvent e) {
		    				Runnable runnable = new UpdateProgressDialogRunnable (e.getSource());
		    				if (SwingUtilities.isEventDispatchThread())
		    					runnable.run ();
		    				else
		    					SwingUtilities.invokeLater (runnable);
		    			}
		    		});
	    		} else {
	    			pm.setMaximum (100);
	    			pm.setIndeterminate (false);
	    		}
	    		// Published before the dialog is shown, because setVisible on the modal dialog
	    		// below blocks this runnable; the polling caller is released as soon as this
	    		// assignment happens.
	    		monitor[0] = pm;
	            GridBagConstraints c = new GridBagConstraints ();
	            // The new monitor takes the row below the current ones, counted from the number of
	            // components already present.
	            c.gridy = progressBarPanel.getComponentCount();
	            c.insets = new Insets (5,5,5,5);
	            c.gridx = 0; c.weightx = 1; c.weighty = 1;
	            c.fill = GridBagConstraints.HORIZONTAL;
	            pm.clearStatus ();
	            pm.setNote (initialText);
	            pm.setTitle (dialogTitle);
	            // The fraction is scaled to the 0 to 100 range, for example 0.25 gives 25, with
	            // the fraction cut off by the int cast.
	            pm.setProgress ((int) (initialProgress * 100));
	            progressBarPanel.add (pm, c);
	            
	            progressBarPanel.revalidate ();
	            progressBarPanel.invalidate ();
	            progressBarPanel.validate ();
	            progressBarPanel.revalidate ();
	            progressBarPanel.invalidate ();
	            progressBarPanel.validate ();
	            feedbackDialog.pack();
	            // The dialog is centred on the screen and shown only if it is not already up;
	            // later monitors join the visible dialog instead.
	            if (!feedbackDialog.isVisible() && progressBarPanel.getComponentCount() > 0) {
		            feedbackDialog.setLocationRelativeTo (null);
		    		try {
		    			feedbackDialog.setVisible (true);
		    		} catch (Exception e) {
		    			ErrorManager.println (e);
		    		}
	            }
	    	}
    	};
    	SwingUtilities.invokeLater (runnable);
    	// Polls every 20 ms until the event thread has created the monitor; an interruption only
    	// yields and the loop continues.
    	while (monitor[0] == null) try {
        	Thread.sleep (20);
    	} catch (Exception e) {
    		Thread.yield ();
    	}
    	return monitor[0];
    }
	/**
	 * No monitors give an empty title, one monitor lends its own title, and two or more use the
	 * shared multiple-operations message.
	 */
	private void adjustFeedbackDialogTitle() {
		int count = progressBarPanel.getComponentCount();
		String title = "";
		if (count != 0) {
			if (count == 1) {
				title = ((FeedbackMonitor) progressBarPanel.getComponent (0)).getTitle();
			} else {
				title = Messages.getString("ApplicationFrame.MultipleOperationsTitle"); //$NON-NLS-1$
			}
		}
		feedbackDialog.setTitle (title);
	}
    /**
     * Single glass pane instance shared by every ApplicationFrame; initialize installs it and
     * block/unBlock simply forward to it.
     */
    static private final BlockingWindow blockingWindow = new BlockingWindow ();
    public static String OSX_LAUNCH_FILELIST = System.getProperty ("user.home") + "/.webblender_list.list"; 
    /**
     * Shared by all frames: time of the last event any ApplicationFrame processed, read by
     * idleTimeRunnable.
     */
    static long lastEventTime = System.currentTimeMillis();
    /**
     * Every event passing through any frame stamps the idle clock before normal processing.
     */
    protected void processEvent (AWTEvent e) {
		lastEventTime = System.currentTimeMillis();
    	super.processEvent (e);
    }
    /**
     * Scheduled every ten seconds. It measures idleness from the later of the last event and the
     * last window activation, and after more than 20000 ms it resets lastEventTime, so another
     * full 20 seconds must pass before the next job; the job is queued only when some visible
     * frame agrees through shouldRunGCJob.
     */
    static Runnable idleTimeRunnable = new Runnable () {
		public void run () {
			long comparisonTime = lastEventTime;
			if (lastWindowActivated > lastEventTime)
				comparisonTime = lastWindowActivated;
			if (System.currentTimeMillis() - comparisonTime > 20000) { // 20 seconds without activity
				lastEventTime = System.currentTimeMillis();
				if (readyForGCJob ()) { 
					JobManager.background.addJob (gcJob);
				}
			}
		}
	};
	/**
	 * Updated by windowActivated in every frame so that bringing a window forward counts as
	 * activity for the idle check.
	 */
	static long lastWindowActivated;
	/**
	 * Background job at priority 0 that requests garbage collection and finalization.
	 */
	static private Job gcJob = new Job() {
		public void run () {
			System.gc ();
			System.runFinalization ();
		}
		public int getPriority () {
			return 0;
		}
	};
    static {
    	ActionManager.scheduleTimedRunnable (idleTimeRunnable, 10000); // ten seconds
    }
	
	/**
	 * True as soon as any visible frame that is an ApplicationFrame answers shouldRunGCJob with
	 * true; otherwise false, including when no frames are visible.
	 */
	private static boolean readyForGCJob () {
		Frame[] list = WindowManager.getVisibleFrames();
		for (int i=0; i<list.length; i++) {
			if (list[i] instanceof ApplicationFrame && ((ApplicationFrame)list[i]).shouldRunGCJob())
				return true;
		}
		return false;
	}
	/**
	 * By default only the active window votes for collection; subclasses can override.
	 */
	protected boolean shouldRunGCJob () {
		return isActive ();
	}
    
	public void block () {
		blockingWindow.block ();
	}
	public void block (Cursor cursor) {
		blockingWindow.block (cursor);
	}
	public void unBlock () {
		blockingWindow.unBlock ();
	}
	
	/**
	 * Empties the panel's drag-point list on press and release so that each drag gesture starts a
	 * new path.
	 */
	class VCPCoalesceListener implements MouseListener {
		VisualCanvasPanel vcp;
		public VCPCoalesceListener (VisualCanvasPanel vcp) {
			this.vcp = vcp;
		}
		public void mouseClicked(MouseEvent e)  { }
		public void mouseEntered(MouseEvent e)  { }
		public void mouseExited(MouseEvent e)   { }
		public void mousePressed(MouseEvent e)  { 
			Vector v = (Vector) vcp.getClientProperty (MOUSE_DRAGGED_LIST_KEY);
			if (v != null) v.clear ();
		}
		public void mouseReleased(MouseEvent e) { mousePressed (e); }
	}
	
	/**
	 * Keeps the panel's window-relative bounds in the VCP_BOUNDS client property, recomputed when
	 * created and whenever the panel or an ancestor moves or resizes, or the panel is shown.
	 */
	class VCPBoundsListener implements HierarchyBoundsListener, ComponentListener {
		VisualCanvasPanel vcp;
		public VCPBoundsListener (VisualCanvasPanel vcp) {
			this.vcp = vcp;
			updateBounds ();
		}
		public void ancestorMoved (HierarchyEvent e) {
			updateBounds ();
		}
		public void ancestorResized (HierarchyEvent e) {
			updateBounds ();
		}
		public void componentHidden (ComponentEvent e) { }
		public void componentMoved (ComponentEvent e) {
			updateBounds ();
		}
		public void componentResized (ComponentEvent e) {
			updateBounds ();
		}
		public void componentShown (ComponentEvent e) {
			updateBounds ();
		}
		/**
		 * Adds up the locations of the panel and each ancestor below the Window. For example, a
		 * panel at (10,5) inside a pane at (0,22) gives (10,27,width,height), the coordinate space
		 * of mouse events posted to the frame.
		 */
		private void updateBounds  () {
			Rectangle r = new Rectangle (0, 0, vcp.getWidth(), vcp.getHeight());
			Component c = vcp;
			Point p = new Point ();
			while (c != null && !(c instanceof Window)) {
				p = c.getLocation (p);
				r.x += p.x;
				r.y += p.y;

				c = c.getParent();
			}
			vcp.putClientProperty (VCP_BOUNDS, r);
		}
	}
	
	/**
	 * AWT asks this frame whether a queued event can merge with a new one of the same kind. Before
	 * the superclass decides, drag positions that fall inside the canvas panel are saved in the
	 * panel's drag list, so points survive the merge. Recording happens only on the event thread
	 * and while the application is not quitting.
	 */
	protected AWTEvent coalesceEvents (AWTEvent e1, AWTEvent e2) {
		if (SwingUtilities.isEventDispatchThread () && !WindowManager.isTryingToQuit()) {
			if (e1 instanceof MouseEvent || e2 instanceof MouseEvent) {
				
				final VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (vcp != null) {
					// Listeners are attached lazily on the first mouse event, and the
					// REGISTERED_COALESCE flag makes that happen once per panel; the second check
					// inside run covers a duplicate runnable queued before the first one ran.
					if (vcp.getClientProperty (REGISTERED_COALESCE) == null) {
						Runnable r = new Runnable () {
							public void run () {
								if (vcp.getClientProperty (REGISTERED_COALESCE) == null) {
									VCPBoundsListener listener = new VCPBoundsListener (vcp);
									vcp.addHierarchyBoundsListener (listener);
									vcp.addComponentListener (listener);
									vcp.getContentPanel().addMouseListener (new VCPCoalesceListener (vcp));
									vcp.putClientProperty (REGISTERED_COALESCE, Boolean.TRUE);
								}
							}
						};
						if (SwingUtilities.isEventDispatchThread())
							r.run ();
						else
							SwingUtilities.invokeLater (r);
					}
					
					// Bounds are absent until VCPBoundsListener has run, and no points are
					// recorded until then.
					Rectangle r = (Rectangle) vcp.getClientProperty (VCP_BOUNDS);
					
					if (r != null) {
						if (e1 instanceof MouseEvent) {
							MouseEvent m1 = (MouseEvent) e1;
							java.awt.Point p = m1.getPoint();
							if (r != null && r.contains (p.x, p.y)) {
								// Press, click and release empty the list; move, enter, exit and
								// other IDs leave it as it is, and only drags add points.
								int id = m1.getID();
								if (id != MouseEvent.MOUSE_PRESSED && 
										id != MouseEvent.MOUSE_CLICKED && 
											id != MouseEvent.MOUSE_RELEASED) {
									if (m1.getID() == MouseEvent.MOUSE_DRAGGED) {
										Vector list = (Vector) vcp.getClientProperty (MOUSE_DRAGGED_LIST_KEY);
										int size;
										if (list == null) {
											list = new Vector ();
											vcp.putClientProperty (MOUSE_DRAGGED_LIST_KEY, list);
											size = 0;
										} else {
											size = list.size();
										}
										// Consecutive identical points are skipped. With bounds at
										// (10,30) and last stored point (5,5), a window point
										// (15,35) maps to (5,5) and is dropped, while (16,35) is
										// stored as (6,5).
										if (size > 0) {
											Point p2 = (Point) list.get(size - 1);
											// The stored point is in panel coordinates, so the new
											// point (window coordinates) is shifted the same way
											// before the two are compared.
											if (p2.x != p.x - r.x || p2.y != p.y - r.y) {
												p.x -= r.x; p.y -= r.y;
												list.add (p);
											}
										} else {
											p.x -= r.x; p.y -= r.y;
											list.add (p);
										}
									}
								} else {
									Vector list = (Vector) vcp.getClientProperty (MOUSE_DRAGGED_LIST_KEY);
									if (list != null) list.clear ();
								}
							}
						}
						
						// e2 is processed like e1, so a coalesced pair can contribute two points,
						// e1's first.
						if (r != null && e2 instanceof MouseEvent) {
							MouseEvent m2 = (MouseEvent) e2;
							java.awt.Point p = m2.getPoint();
							if (r != null && r.contains (p.x, p.y)) {
								int id = m2.getID();
								if (id != MouseEvent.MOUSE_PRESSED && 
										id != MouseEvent.MOUSE_CLICKED && 
											id != MouseEvent.MOUSE_RELEASED) {
									if (m2.getID() == MouseEvent.MOUSE_DRAGGED) {
										Vector list = (Vector) vcp.getClientProperty (MOUSE_DRAGGED_LIST_KEY);
										int size;
										if (list == null) {
											list = new Vector ();
											vcp.putClientProperty (MOUSE_DRAGGED_LIST_KEY, list);
											size = 0;
										} else {
											size = list.size();
										}
										if (size > 0) {
											Point p2 = (Point) list.get(size - 1);
											if (p2.x != p.x - r.x || p2.y != p.y - r.y) {
												p.x -= r.x; p.y -= r.y;
												list.add (p);
											}
										} else {
											p.x -= r.x; p.y -= r.y;
											list.add (p);
										}
									}
								} else {
									Vector list = (Vector) vcp.getClientProperty (MOUSE_DRAGGED_LIST_KEY);
									if (list != null) list.clear ();
								}
							}
						}
					}
				}
			}
			// The merge decision itself always comes from the superclass, whatever was recorded
			// above.
			return super.coalesceEvents (e1, e2);
		} else {
			return super.coalesceEvents (e1, e2);
		}
	}
	/**
	 * Client-property keys on the VisualCanvasPanel: the window-relative bounds Rectangle and the
	 * flag that marks installed listeners.
	 */
	private static String VCP_BOUNDS = "VCP_BNDS";
	private static String REGISTERED_COALESCE = "r_c_v_l";
	
    /**
     * Hook attached to add actions that returns keyboard focus to the canvas content panel.
     */
    Runnable shiftFocusToContentPanel = new Runnable () {
		public void run() {
			getVisualCanvasPanel().getContentPanel().requestFocus();
		}
	};
    /**
     * Hook that calls uncache on changed components of the canvas currently shown and cache on
     * changed components belonging to any other canvas.
     */
    ActionHook cacheAndUncache = new ActionHook () {
		public void run (Action action) {
			Object changedObjects [] = action.getChangedObjects();
			VisualCanvas current = getCanvas();
			for (int i=0; i<changedObjects.length; i++) {
				if (changedObjects[i] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) changedObjects[i];
					if (c.getCanvas () == current)
						c.uncache ();
					else
						c.cache ();
				}
			}
		}
	};    
    /**
     * Hook that calls resampleCachedPreview(true) on every VisualImage in the selection produced
     * by the action.
     */
    ActionHook resampleNewImages = new ActionHook () {
		public void run (Action action) {
			Object selection [] = action.getSelectionAfterAction ();
			for (int i=0; i<selection.length; i++) {
				if (selection[i] instanceof VisualImage) {
					getVisualCanvasPanel();
					((VisualImage) selection[i]).resampleCachedPreview (true);
				}
			}
		}
	};    
    
	/**
	 * Both constructors call initialize, which calls the abstract document-manager getters before
	 * subclass fields are initialized, so those getters must already work at that point.
	 */
	public ApplicationFrame (String s) { 
		super (s); 
		initialize (); 
	}
	public ApplicationFrame () {
		initialize ();
	}
	/**
	 * Unlike JFrame.pack, this restores the bounds saved for this concrete class, or a centred
	 * default no larger than 1024x768. On Windows the usable area is reduced by 2.5% in width and
	 * 5% in height: a 1280x800 screen becomes 1248x760, giving a 1024x760 frame at (112,0).
	 */
	public void pack () {
		Dimension screenSize = WindowManager.getScreenSize ();
    	Rectangle screenRect = new Rectangle (0, 0, 
    			(int) screenSize.getWidth(), (int) screenSize.getHeight());
		
		if (WindowManager.usingWindows) {
			// leave some room around the frame for the Windows interface
			screenSize.width = (int) (screenSize.getWidth() - screenSize.getWidth() * 0.025);
			screenSize.height = (int) (screenSize.getHeight() - screenSize.getHeight() * 0.05);
		}
		
		Dimension d = new Dimension (
				Math.min (1024, (int) screenSize.getWidth()),
				Math.min (768, (int) screenSize.getHeight()));
		
		int x = (int) (0.5 * (screenSize.getWidth() - d.getWidth()));
		int y = (int) (0.5 * (screenSize.getHeight() - d.getHeight()));
		
    	Rectangle defaultRect = new Rectangle (x, y, (int) d.getWidth(), (int) d.getHeight());
    	// The key includes the concrete class name, so each subclass keeps its own saved
    	// rectangle; dispose writes it.
    	Rectangle framerect = PreferenceManager.roaming.getRectangle (getClass().getName() + ".frame.rect", defaultRect);
		
    	// A saved rectangle that does not fit the full, unreduced screen (for example one saved on
    	// a larger display) falls back to the default.
    	if (!screenRect.contains (framerect)) framerect = defaultRect;
    	setBounds (framerect);
    	setLocation (framerect.x, framerect.y);
		// Outside Mac the saved extended state is restored, defaulting to maximized; any value
		// other than normal or maximized-both, such as iconified, becomes maximized.
		if (!Misc.usingMac) {
			try {
				int state = PreferenceManager.roaming.getInt (getClass().getName() + ".frame.state", Frame.MAXIMIZED_BOTH);
				if (state != Frame.MAXIMIZED_BOTH && state != Frame.NORMAL)
					state = Frame.MAXIMIZED_BOTH;
				setExtendedState (state);
		    } catch (RuntimeException e) {
		    	e.printStackTrace ();
		    }
		} else {
			// On Mac a frame still at its default bounds is centred through WindowManager.
			if (framerect.equals (defaultRect))
				WindowManager.centerWindow (this);
		}
    }
	/**
	 * The deprecated hide and show route through setVisible when called off the event thread, so
	 * the change is queued rather than made on the caller's thread.
	 */
	public void hide () {
		if (SwingUtilities.isEventDispatchThread())
			super.hide ();
		else
			setVisible (false);
	}
	public void show () {
		if (SwingUtilities.isEventDispatchThread())
			super.show ();
		else
			setVisible (true);
	}
	/**
	 * Off the event thread the change is queued and the method returns immediately; the queued
	 * runnable calls setVisible again on the event thread, which then reaches the superclass.
	 * Callers cannot assume visibility has changed when this returns.
	 */
	public void setVisible (boolean b) {
		if (SwingUtilities.isEventDispatchThread()) {
			super.setVisible (b);
		} else {
			
			// visibility changes from other threads are passed on to the event dispatch thread
			
			if (Debugger.isDebugging())
				ErrorManager.println (new AWTException ("Adjusting visibility from some thread other than the AWTThread."));

			final boolean v = b;

			Runnable r = new Runnable () {
				public void run () {
					setVisible (v);
				}
			};
			SwingUtilities.invokeLater (r);
		}
	}
	/**
	 * Returns false when there is no canvas panel.
	 */
	public boolean areRulersVisible () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) return getVisualCanvasPanel().areRulersVisible ();
		return false;
	}
	public abstract boolean supportsTabbedDocuments ();
	/**
	 * Both the panel and its canvas are updated, and each is skipped when null.
	 */
	public void setRulersVisible (boolean b) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) getVisualCanvasPanel().setRulersVisible (b);
		VisualCanvas vc = getCanvas();
		if (vc != null) getCanvas().setRulersVisible (b);
	}
	public boolean useDefaultObjectMenu () { return true; }
	public String getObjectMenuName () { return Messages.getString("ApplicationFrame.ObjectMenuName"); } //$NON-NLS-1$
	
	/**
	 * One DocumentManagerListener is registered for the manager's actions and change events and
	 * for the simple manager's document list, so any document-list change refreshes menus;
	 * selection changes refresh menus too.
	 */
	protected void initialize () {
		if (useDefaultObjectMenu())
			objectMenu = new JMenu (getObjectMenuName());
		DocumentManagerListener documentManagerListener = new DocumentManagerListener ();
		getDocumentManager().addActionListener (documentManagerListener);
		getSimpleDocumentManager().getList().addListDataListener (documentManagerListener);
		getDocumentManager().addChangeListener (documentManagerListener);

		getSelectionModelDelegate().addChangeListener (new ChangeListener () {
			public void stateChanged (final ChangeEvent e) {
				updateMenus ();
			}
		});
		addWindowListener (new WindowAdapter () {
			public void windowActivated (WindowEvent e) {
				// On OS X 10.2 every menu's enabled flag is flipped twice, leaving the value
				// unchanged while each menu receives two setEnabled calls.
				if (OSTricks.usingOSX102) {
				    JMenuBar mb = getJMenuBar ();
				    for (int i=0; i<mb.getMenuCount (); i++) {
				        JMenu m = mb.getMenu (i);
				        m.setEnabled (!m.isEnabled ());
				        m.setEnabled (!m.isEnabled ());
				    }
				}
				// Activation counts as activity for the idle collection check.
				lastWindowActivated = System.currentTimeMillis ();
			}
			public void windowClosed (WindowEvent e) {
		    	// ActionManager.cleanMemory runs whenever a frame closes.
		    	ActionManager.cleanMemory ();
			}
		});
		// A frame wider than 2000 pixels is reported and re-packed, which restores the saved or
		// default bounds.
		addComponentListener (new ComponentAdapter () {
			public void componentResized (ComponentEvent e) {
				int w = getBounds().width;
				if (w > 2000) {
					System.err.println ("Window width exceeds 2000 pixels: " + w);
					ErrorManager.printOnce (new IllegalArgumentException ("Window width exceeds 2000 pixels: " + w));
					pack ();
				}
			}
		});

		// The shared blocking window becomes this frame's glass pane.
		setGlassPane (blockingWindow);
	}
    public JStatusBar getStatusBar () { return statusBar; }
    /**
     * The status bar is created with the frame; setShowingStatusBar only toggles its visibility.
     */
    JStatusBar statusBar = new JStatusBar ();
    JPanel contentPane = new JPanel ();
    boolean showingStatusBar = false;
    /**
     * Acts only on a real change, and re-packs afterwards, which under this class's pack restores
     * the saved bounds rather than preferred sizes.
     */
    public void setShowingStatusBar (boolean showingStatusBar) {
        if (this.showingStatusBar != showingStatusBar) {
        	this.showingStatusBar = showingStatusBar;
            statusBar.setVisible (showingStatusBar);
            pack ();
            repaint ();
        }
    }
    public boolean isShowingStatusBar () {
    	return showingStatusBar;
    }

	/**
	 * Does nothing on Mac. Elsewhere each resize below the minimum is pushed back with setSize:
	 * with a 400x300 minimum, dragging to 350x500 gives 400x500, and the follow-up resize event is
	 * already within limits.
	 */
	protected void lockInMinSize(int minW, int minH) {
	if (Misc.usingMac)
		return;
		final int minHeight = minH;
		final int minWidth = minW;
	    addComponentListener(new ComponentAdapter()
	    {
	        public void componentResized(ComponentEvent event)
	        {
	            setSize(getWidth() < minWidth ? minWidth : getWidth(),
	                    getHeight() < minHeight ? minHeight : getHeight());
	        }
	    });
	}

	public JMenu getObjectMenu () { return objectMenu; }
	/**
	 * Null whenever the subclass has no canvas panel.
	 */
	public VisualCanvas getCanvas () {
		if (getVisualCanvasPanel() == null) return null;
		return getVisualCanvasPanel().getCanvas();
	}
	public abstract VisualCanvasPanel getVisualCanvasPanel ();
	public abstract SimpleDocumentManager getSimpleDocumentManager ();
	/**
	 * The simple document manager serves by default; subclasses may supply another.
	 */
	public DocumentManager getDocumentManager () {
		return getSimpleDocumentManager ();
	}
	public abstract void setSelectedCanvas (VisualCanvas vc);
	public abstract JMenuItem[][] getRulerContextualMenuItems ();
	/**
	 * Shared pattern for copy, selectAll, unselect, duplicate, delete, paste and cut: the canvas
	 * panel gets the first chance and returns true if it handled the command; otherwise the
	 * frame's selection-based version runs.
	 */
	public void copy () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.copySelection ()) return;
		}
		copySelection ();
	}
	public void selectAll () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.selectAll ()) return;
		}
		selectAllObjects ();
	}
	/**
	 * Selects every canvas child, with the canvas itself first when the panel treats the canvas as
	 * an object: three children give an array of four. Needs a non-null panel and canvas.
	 */
	protected void selectAllObjects () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = getCanvas ();
		Object list[];
		int ctr = 0;
		if (vcp.isTreatingCanvasAsObject()) {
			list = new Object[1 + canvas.getChildCount()];
			list[ctr++] = canvas;
		} else {
			list = new Object[canvas.getChildCount()];
		}
		for (int i=0; i<canvas.getChildCount(); i++)
			list[ctr++] = canvas.getChildAt (i);
		getSelectionModel().setSelection (list);
		vcp.getContentPanel().requestFocus();
	}

    public SelectionModel getSelectionModel () { return getSelectionModelDelegate(); }
    public SelectionModelDelegate getSelectionModelDelegate () { return selectionModelDelegate; }
    public RepaintableDelegate getRepaintableDelegate () { return repaintableDelegate; }
    /**
     * Files whose names match an entry in DocumentOpener.ignorableNames, ignoring case, are
     * skipped silently.
     */
    public void openDocument (File file) {
        String n = file.getName();
        String[] ignore = DocumentOpener.ignorableNames;
        for (int i=0; i<ignore.length; i++) if (ignore[i].equalsIgnoreCase (n)) return;
		open (file);
    }
	/**
	 * If some window already edits this file, that editor is selected when this manager owns it
	 * and its window comes to the front; a dirty file-backed editor asks the user, and answer 0
	 * reverts it from disk. Only files not open anywhere are queued through load.
	 */
	public void open (File file) {
		DocumentEditor existingEditor = WindowManager.getDocumentEditor (file);
		if (existingEditor != null) {
			if (getDocumentManager().containsDocumentEditor (existingEditor)) {
				getDocumentManager().setSelectedDocumentEditor (existingEditor);
			}
			Frame frame = this;
			if (existingEditor instanceof VisualDocumentEditor) {
				VisualCanvasPanel vcp = ((VisualDocumentEditor) existingEditor).getVisualCanvasPanel();
				Window w = SwingUtilities.getWindowAncestor (vcp);
				if (w != this) w.toFront ();
				if (w instanceof Frame) frame = (Frame) w;
			}
			if (existingEditor.isDirty() && existingEditor instanceof FileDocumentEditor) {
				// The question is parented to the window that holds the existing editor, which may
				// differ from this frame.
				int answer = MessageDialog.showQuestionDialog (frame,
					Messages.getString("ApplicationFrame.FileAlreadyOpenError1") + file.getName() + Messages.getString("ApplicationFrame.FileAlreadyOpenError2"),  //$NON-NLS-1$ //$NON-NLS-2$
					0,
					Messages.getString("ApplicationFrame.FileAlreadyOpenErrorTitle")); //$NON-NLS-1$
				if (answer == 0) {
					try {
						((FileDocumentEditor) existingEditor).revertFile();
					} catch (Exception e) {
						e.printStackTrace ();
					}
				}
			}
			return;
		} else {
			load (file, false);
		}
	}
	public abstract void loadDocument (Object documentRoot, File file, boolean isReverting, String creator);
	/**
	 * Gives the saved file's name without suffix for a file-backed editor that has a saved file,
	 * otherwise the editor's name, and null when no editor is selected.
	 */
	public String getOpenDocumentName () {
		DocumentEditor documentEditor = getDocumentEditor ();
		String docName = null;
		if (documentEditor instanceof FileDocumentEditor) {
			FileDocumentEditor docEditor = (FileDocumentEditor) documentEditor;
			File file = docEditor.getSavedFile();
			if (file != null)
				docName = MiscIO.getFileNameWithoutSuffix (file);
			else
				docName = docEditor.getName();
			return docName;
		} else if (documentEditor != null) {
			return documentEditor.getName(); 
		}
		return null;
	}
	/**
	 * Sets the title to "application - document", or just the application name, and returns the
	 * document name or null.
	 */
	public String updateFrameTitle () {
		String appName = getApplicationName();
		String docName = getOpenDocumentName ();
		if (docName != null) {
			setTitle (appName + " - " + docName);
		} else
			setTitle (appName);
		return docName;
	}
	public abstract boolean isFileAddedToRecentDocuments (Object documentRoot, File file);
	
	
	
	/**
	 * Queue of {File, Boolean isReverting} pairs, guarded by synchronizing on the vector itself
	 * and emptied in order by openDocumentsThread.
	 */
	Vector waitingDocuments = new Vector ();
	private Thread openDocumentsThread = null;
	/**
	 * Adds the file to the queue and starts a worker only when none is alive, so documents open
	 * one at a time in request order. The worker waits for the frame to be visible, takes the head
	 * of the queue, and ends when the queue is empty or the system is closing.
	 */
	public void load (final File f, final boolean isReverting) {
    	if (f == null)
    		throw new NullPointerException (Messages.getString("ApplicationFrame.NoFileError")); //$NON-NLS-1$
    	synchronized (waitingDocuments) {
    		Object entry[] = { f, new Boolean (isReverting) };
	    	waitingDocuments.add (entry);
	    	if (openDocumentsThread == null || !openDocumentsThread.isAlive ()) {
	    		openDocumentsThread = new Thread () {
	    			public void run () {
	    				while (true) {
		            		final Object frame = ApplicationFrame.this;
							// Documents requested before the frame appears wait here in 25 ms
							// steps; systemClosing abandons the rest of the queue.
							while (!((Component) frame).isVisible ()) {
								// wait for the frame to appear before opening a document
	    	    				if (WindowManager.systemClosing) return;
	    	    				try {
	    	    					Thread.sleep (25);
	    	    				} catch (Exception e) {
	    	    					Thread.yield ();
	    	    				}
	    	    			}
	    	    			if (WindowManager.systemClosing) return;
		    				Object array[];
		    				File file = null;
	    	    			boolean revert;
	    					synchronized (waitingDocuments) {
	    						if (waitingDocuments.size() > 0) {
	    							array = (Object[]) waitingDocuments.remove (0);
									file = (File) array[0];
	    	    					revert = ((Boolean) array[1]).booleanValue();
	    						} else return;
	    					}
	    		    		// Arrays let the anonymous runnable below observe values set later on
	    		    		// this thread.
	    		    		final String creator[] = new String[1];
    		    			creator[0] = "unknown";
							final boolean ready[] = new boolean[1];
							ready[0] = false;
							String title = Messages.getString("ApplicationFrame.OpeningDocumentTitle"); //$NON-NLS-1$
							if (revert)
								title = Messages.getString("ApplicationFrame.RevertingDocumentTitle"); //$NON-NLS-1$
							// Runs on this worker thread, as showFeedbackMonitor requires; the
							// title tells opening from reverting.
							FeedbackMonitor pm = showFeedbackMonitor (0, Messages.getString("ApplicationFrame.OpeningProgressMessageReading"), title);
	            		    try {
	    						pm.setIndeterminate (true);
	    						final VectorSelectableNode documentRoot = parse (file, pm, revert);
    		    		    	// For MDI frames a runnable is queued that occupies the event
    		    		    	// thread, sleeping in 15 ms steps until ready[0] is set, so events
    		    		    	// queued behind it wait until loading finishes or fails.
    		    		    	if (frame instanceof MDIApplicationFrame) {
	    							Runnable awtHog = new Runnable () {
	    								public void run () {
	    									while (!ready[0])
	    										try {
	    											Thread.sleep (15);
	    						        		} catch (Exception e) {
	    						    		    	Thread.yield ();
	    						        		}
	    								}
	    							};
	    							SwingUtilities.invokeLater (awtHog);
	    						}
	    		    	    	String fileName = MiscIO.getFileNameWithoutSuffix (file.getName());
	    		    	    	documentRoot.setName (fileName);
	    		                if (isFileAddedToRecentDocuments (documentRoot, file))
	    		                    RecentDocumentMenu.documentOpened (file, System.currentTimeMillis());
	    		                // Reads the creator that parse stored as a transient value; a
	    		                // missing value becomes "unknown".
	    		                creator[0] = (String) documentRoot.getTransientValue ("creator");
	    		                if (creator[0] == null) creator[0] = "unknown";
	    		                // The monitor is finished and dropped before loadDocument, so the
	    		                // handlers below do not touch it after a successful parse.
	    		                pm.finish();
	    		                pm = null;
		    	    			loadDocument (documentRoot, file, revert, creator[0]);
		               		} catch (RuntimeException e) {
		               			if (pm != null) pm.cancel ();
		               			ready[0] = true;
		               			throw e;
	    	            	} catch (Exception e) {
	    	            		if (pm != null) pm.cancel ();
		               			ready[0] = true;
	    	            		throw new RuntimeException (e.getMessage());
	    	            	} finally {
								// Collection and finalization run after every attempt, whether it
								// succeeded or failed.
								if (pm != null) {
									pm.setIndeterminate (true);
									pm.setNote (Messages.getString("ApplicationFrame.OpeningProgressMessageCleaning")); //$NON-NLS-1$
								}
   		               			System.gc ();
               					System.runFinalization ();
								if (pm != null) pm.finish ();
	    	            	}
	            		    ready[0] = true;
	                        // Checked only after the document has loaded, using the creator found
	                        // during parsing.
	                        proofCreator (creator[0]);
	    				}
	    			}
	    		};
	    		openDocumentsThread.start ();
	    	}
    	}
	}
	
	public abstract float getApplicationVersion ();
    /**
     * Warns when a document came from a newer release of this application. Quotes are removed and
     * the string is split at the last space: "App 2.5" against current version 2.0 warns, "App
     * beta" fails to parse and is ignored, and a creator without a space or with another
     * application name is ignored.
     */
    final void proofCreator (String creator) {
        creator = MiscIO.replaceText (creator, "\"", "");
        float currentVersion = getApplicationVersion ();
        int spaceIndex = creator.lastIndexOf (' ');
        if (spaceIndex != -1) {
            String appName = creator.substring (0, spaceIndex);
            creator = creator.substring (spaceIndex + 1);
            if (appName.equalsIgnoreCase (getApplicationName())) {
                try {
                    float version = Float.parseFloat (creator);
                    if (version > currentVersion) {
                        StringBuffer msg = new StringBuffer ();
                        msg.append (Messages.getString("ApplicationFrame.WrongApplicationVersionError1")).append (" ")
                        	.append (appName).append (Messages.getString("ApplicationFrame.WrongApplicationVersionError2")).append (" ")
                        	.append (appName).append (" ").append (Messages.getString("ApplicationFrame.WrongApplicationVersionError3a")).append ("\n\n") //$NON-NLS-1$
                        	.append (Messages.getString("ApplicationFrame.WrongApplicationVersionError3b")).append (appName).append (" ")
                        	.append (Messages.getString("ApplicationFrame.WrongApplicationVersionError4"));
                        MessageDialog.showWarningDialog (this, msg.toString(), "oldVersionWarning");
                    }
                } catch (Exception e) { /* do nothing - invalid version number of the creator */ }
            }
        }
    }
    /**
     * Files with an "xml" suffix go to XMLParser, anything else to XMLZipReader. Archives under 18
     * KB are read without a monitor and with file resolution on; larger ones report progress and
     * use isResolvingFiles. A read error other than cancellation is kept and parsing continues
     * with whatever main tag was read.
     */
    public VectorSelectableNode parse (File file, FeedbackMonitor pm, boolean revert) throws Exception {
        if (file == null)
    		throw new NullPointerException (Messages.getString("ApplicationFrame.NoFileError")); //$NON-NLS-1$
		XMLTag tag = null;
		Exception latentException = null;
		try {
			Hashtable resources = null;
			if (MiscIO.getSuffix (file).equals ("xml")) {
				tag =  new XMLParser (file).getTags ();
			} else {
				XMLZipReader reader;
				if (file.length() < 18*1024L) {
					reader = new XMLZipReader (file, null, 
							new String[] {"large_preview.png", "preview.png"}, true, null);
					reader.read ();
				} else {
					if (pm != null) {
							pm.setNote (Messages.getString("ApplicationFrame.OpeningDocumentStep1"));  //$NON-NLS-1$
							if (revert)
								pm.setTitle (Messages.getString("ApplicationFrame.RevertingDocumentTitle"));  //$NON-NLS-1$
							else
								pm.setTitle (Messages.getString("ApplicationFrame.OpeningDocumentTitle"));  //$NON-NLS-1$
					}
					reader = new XMLZipReader (file, pm, 
						new String[] 
							  {"large_preview.png", "preview.png"}, isResolvingFiles(), null);
					try {
						reader.read ();
					} catch (UserCancelledException e) {
						throw e;
					} catch (Exception e) {
						latentException = e;
						System.err.println ("The following error occurred while parsing \"" + file.getName() + 
								"\", but I continued as best I could.  Tree exists = " + (reader.getMainTag() != null));
						ErrorManager.println (e);
					}
				}
				tag = reader.getMainTag();
				resources = reader.resourceMap;
			}
			if (tag != null) {

				XMLTag xml = tag.getTag ("xml");
				XMLTag document = xml.getTag("document");
				String creator = "Unknown";
				boolean hit = false;
				// A child whose value is "creator" marks the next child, whose value becomes the
				// creator: values ["creator", "App 1.0"] give "App 1.0", and if several pairs
				// appear the last one wins.
				for (int i=0; i<document.getTagCount(); i++) {
					XMLTag child = document.getTag (i);
					String childValue = child.getValue();
					if (childValue != null && childValue.equals ("creator"))
						hit = true;
					else if (hit) {
						hit = false;
						creator = childValue;
					}
				}
				
				XMLTag type = document.getTag ("type");
				if (pm != null) {
					pm.setNote (Messages.getString("ApplicationFrame.OpeningDocumentStep2"));  //$NON-NLS-1$
					pm.setIndeterminate (false);
					// Progress from here runs over the document tag's descendant count.
					pm.setMaximum (document.getDescendantCount());
				}
				VectorSelectableNode documentRoot = null;
				// The document type picks the root class: movie, chapter with 76x57 thumbnails,
				// canvas, or any type VisualMember supports; other types throw.
				if (type.getValue().equalsIgnoreCase ("movie")) {
					documentRoot = new VisualTreeAnimation (document, resources, pm);
				} else if (type.getValue().equalsIgnoreCase ("chapter")) {
					Dimension thumbnailSize = new Dimension (76, 57);
					documentRoot = new VisualCanvasGroup (document, resources, thumbnailSize, false, pm, null);
				} else if (type.getValue().equalsIgnoreCase ("canvas")) {
					documentRoot = new VisualCanvas (document, resources, false, pm, null);
				} else if (VisualMember.supportsXMLType (type.getValue())) {
					documentRoot = VisualMember.createVisualMember (document, resources, pm);
				} else
					throw new RuntimeException (Messages.getString("ApplicationFrame.UnsupportedObjectMessage") + type.getValue() + "\"");  //$NON-NLS-1$
				documentRoot.setTransientValue ("creator", creator);
				
				// When the zip read failed partway yet produced a tree, the user sees a
				// damaged-file error, but only if a monitor exists and is not yet done; the
				// monitor is cancelled first and the dialog runs on the calling thread.
				if (latentException != null) {
					final File theFile = file;
					Runnable showError = new Runnable () {
						public void run () {
			    			MessageDialog.showErrorDialog (ApplicationFrame.this, 
			    					Messages.getString("ApplicationFrame.DamagedFileMessage1") + theFile.getName() + Messages.getString("ApplicationFrame.DamagedFileMessage2")); //$NON-NLS-1$ //$NON-NLS-2$
						}
					};
					if (pm != null && !pm.isDone()) {
						pm.cancel ();
						showError.run ();
					}
				}
				return documentRoot;
			} else
				throw new RuntimeException (Messages.getString("ApplicationFrame.UnsupportedFileMessage") + file + "\"");  //$NON-NLS-1$
		} catch (Exception e) {
			if (tag != null && !(e instanceof UserCancelledException)) {
				System.err.println ("An error occurred while parsing the following document structure:");
				XMLUtils.println (System.err, tag, "\t");
			}
			throw e;
		}
	}
    /**
     * Resolution setting passed to XMLZipReader for archives of 18 KB or more.
     */
    public boolean isResolvingFiles () { return true; }
	/**
	 * Zooming in or out changes the magnification by 0.5 per step, and each zoom command throws
	 * when there is no canvas panel.
	 */
	public void zoomIn () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) throw new RuntimeException (Messages.getString("ApplicationFrame.ZoomInError"));  //$NON-NLS-1$
		vcp.setMagnification (vcp.getMagnification() + 0.5);
	}
	public void zoomOut () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) throw new RuntimeException (Messages.getString("ApplicationFrame.ZoomOutError"));  //$NON-NLS-1$
		vcp.setMagnification (vcp.getMagnification() - 0.5);
	}
	public void zoomEverything () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) throw new RuntimeException (Messages.getString("ApplicationFrame.ZoomError"));  //$NON-NLS-1$
		// Preset zoom levels are requested by passing these strings to the panel.
		vcp.setMagnification ("ZOOM TO EVERYTHING");
	}
	public void zoomToFit () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) throw new RuntimeException (Messages.getString("ApplicationFrame.ZoomError"));  //$NON-NLS-1$
		vcp.setMagnification ("ZOOM TO FIT");
	}
	public void zoom100 () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp == null) throw new RuntimeException (Messages.getString("ApplicationFrame.ZoomError"));  //$NON-NLS-1$
		vcp.setMagnification ("ZOOM TO 100");
	}
	public void unselect () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.unselect ()) return;
		}
		unselectObjects ();
	}
	/**
	 * Clears the selection by setting an empty array; does nothing without a selection model.
	 */
	protected void unselectObjects () {
		SelectionModel s = getSelectionModel();
		if (s != null)
			s.setSelection (new Object[] {});
	}
	/**
	 * These overloads all lead to the five-argument add; the single-member forms with a location
	 * centre only when the location is null, so add(m, null) centres with type 0.
	 */
	public void add (VisualMember m[], Point2D loc, int type) {
		add (m, loc, type, false, true);
	}
	public void add (VisualMember m[], Point2D loc, int type, boolean resize) {
		add (m, loc, type, false, resize);
	}
	public void add (VisualMember m[], int type, boolean center, boolean resize) {
		add (m, null, type, center, resize);
	}
	public void add (VisualMember m, Point2D loc, int type) {
		add (new VisualMember[] {m}, loc, type, loc == null, true);
	}
	public void add (VisualMember m, Point2D loc, int type, boolean resize) {
		add (new VisualMember[] {m}, loc, type, false, resize);
	}
	public void add (VisualMember m, Point2D loc) {
		add (new VisualMember[] {m}, loc, 0, loc == null, true);
	}
	public void add (VisualMember m, int type, boolean center, boolean resize) {
		add (new VisualMember[] {m}, type, center, resize);
	}
	public abstract DefaultTreeModel getTreeModel ();
	/**
	 * Parses the file with its own monitor and adds the result as a member, converting a canvas to
	 * a member first. Returns null on success or the error text on failure; on the event thread
	 * showFeedbackMonitor throws, so the result is always the error text there.
	 */
	public String add (File file, boolean showErrorDialog) {
		try {
			Object obj = parse (file, showFeedbackMonitor ( 
					Messages.getString("ApplicationFrame.LoadingFileProgressMessage"), 
					Messages.getString("ApplicationFrame.AddingFileTitle")), 
					false);
			if (obj instanceof VisualMember)
				add ((VisualMember) obj, null);
			else if (obj instanceof VisualCanvas)
				add (((VisualCanvas) obj).convertToVisualMember (true), null);
			else
				throw new IllegalArgumentException (Messages.getString("ApplicationFrame.UnrecognizedObjectError")  //$NON-NLS-1$
						+ obj.getClass().getName());
			return null;
		} catch (Exception e) {
			ErrorManager.println (e);
			String error = Messages.getString("ApplicationFrame.FileLoadErrorMessage") + file.getName() + "\"." ; 
			if (showErrorDialog)
				MessageDialog.showErrorDialog (this, error);
			return error;
		}
	}
	/**
	 * Checks only direct canvas children and the first child of each scroll pane for a text box in
	 * editing mode.
	 */
	public boolean isTextBoxInEditingMode () {
		VisualCanvas vc = getCanvas ();
		if (vc == null) return false;
		for (int i=0; i<vc.getChildCount(); i++) {
			Object obj = vc.getChildAt (i);
			if (obj instanceof VisualScrollPane)
				obj = ((VisualScrollPane) obj).getChildAt (0);
			if (obj instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) obj;
				if (t.isEditing())
					return true;
			}
		}
		return false;
	}
	/**
	 * The font comes from the "font.default" preference when set. Otherwise installed fonts are
	 * searched for an exact case-insensitive match of defaultFontname ("Arial" if null), then for
	 * a name starting with it, the last match winning, and the choice is saved. Size comes from
	 * "fontsize.default", default 24.
	 */
	public void formatDefaultTextbox (VisualTextBox m, String defaultFontname) {
		if (defaultFontname == null) defaultFontname = "Arial";
		String font = PreferenceManager.roaming.getString ("font.default", null);
		if (font == null) {
			String fonts[] = FontChooser.getAllFonts();
			boolean hit = false;
			for (int i=0; i<fonts.length; i++) {
				String fontName = fonts[i];
				if (fontName.equalsIgnoreCase (defaultFontname)) {
					hit = true;
					font = fontName;
				}
			}
			if (!hit) {// maybe it's a weird font ("Arial PS MT" instead of "Arial")
				for (int i=0; i<fonts.length; i++) {
					String fontName = fonts[i];
					if (fontName.startsWith (defaultFontname)) {
						hit = true;
						font = fontName;
					}
				}
			}
			PreferenceManager.roaming.setString ("font.default", font);
		}
		float size = PreferenceManager.roaming.getFloat ("fontsize.default", 24);
		m.setFontName (font);
		m.setFontSize (size);

		VisualCanvas vc = getCanvas();
		if (vc != null) {
			Paint fill = vc.getFill();
			if (!vc.isFillActive())
				fill = null;
			// On a dark canvas the text box gets a white fill: an active fill of (64,64,64) has
			// brightness about 0.25, below 0.5; non-Color or inactive fills leave the box
			// unchanged.
			if (fill instanceof Color) {
				float[] hsb = new float[3];
				int r = ((Color)fill).getRed();
				int g = ((Color)fill).getGreen();
				int b = ((Color)fill).getBlue();
				Color.RGBtoHSB(r, g, b, hsb);
				if (hsb[2] < 0.5) {
					m.setFill (Color.white);
				}
			}
		}
	}
	/**
	 * With a location, each member is centred on it and centring is turned off; without one,
	 * centring is turned on unless type is 1. With resize, each member is scaled by
	 * fitMemberOnCanvas, centred on the location again and pushed back inside the canvas. The add
	 * then runs as an undoable AddAction, and a locked document adds nothing.
	 */
	public void add (VisualMember[] member, Point2D loc, int type, boolean center, boolean resize) {
		VisualCanvas canvas = getCanvas ();
		if (canvas == null)
			throw new NullPointerException (Messages.getString("ApplicationFrame.NoFrameError")); //$NON-NLS-1$
		if (loc != null) {
			for (int i=0; i<member.length; i++) {
				VisualMember m = member[i];
				Rectangle2D r = m.getBounds (true);
				double cx = r.getCenterX ();
				double cy = r.getCenterY ();
				m.translate (loc.getX() - cx, loc.getY() - cy);
				center = false;
			}
		} else if (type != 1) center = true;
		if (resize)
		for (int i=0; i<member.length; i++) {
			VisualMember m = member[i];

			fitMemberOnCanvas (canvas, m);
			if (loc != null) {
				Rectangle2D r = m.getBounds (true);
				double cx = r.getCenterX ();
				double cy = r.getCenterY ();
				m.translate (loc.getX() - cx, loc.getY() - cy);
				center = false;
				
				// Pushes the member back inside the canvas. On an 800x600 canvas, bounds at x=-30
				// give tx=30, and x=750 with width 100 gives tx=800-850=-50.
				r = m.getBounds (true);
				double tx = 0, ty = 0;
				if (r.getX() < 0) tx -= r.getX();
				if (r.getY() < 0) ty -= r.getY();
				if (r.getX() + r.getWidth() > canvas.getWidth()) tx += canvas.getWidth() - (r.getX() + r.getWidth());
				if (r.getY() + r.getHeight() > canvas.getHeight()) ty += canvas.getHeight() - (r.getY() + r.getHeight());
				if (tx != 0 || ty != 0) m.translate (tx, ty);
			}
		}
		try {
			final DocumentEditor docEditor = getDocumentEditor ();
			if (docEditor == null)
				throw new NullPointerException (Messages.getString("ApplicationFrame.NoDocumentError")); //$NON-NLS-1$
			// The insertion index comes from addIndex, and the three hooks run in the order added:
			// focus, caching, then image resampling.
			AddAction addAction = new AddAction (docEditor, canvas, 
					member, addIndex (), center, type);
			addAction.addActionHook (shiftFocusToContentPanel);
			addAction.addActionHook (cacheAndUncache);
			addAction.addActionHook (resampleNewImages);
			docEditor.getActionManager().perform (addAction);
		} catch (LockedException e) {
		}
	}
	/**
	 * Inserts after all real children of the canvas; subclasses may override.
	 */
	protected int addIndex () {
		return getCanvas ().getRealChildCount ();
	}
	/**
	 * Scales the member so its longer side fits a square of side min(width-40, height-40), or the
	 * full side when that margin leaves nothing, never enlarging it. On an 800x600 canvas a
	 * 1000x500 member gets ratio 560/1000=0.56. The scale is about the origin, so the position
	 * scales too, and tx/ty only decide whether a transform is applied.
	 */
	public void fitMemberOnCanvas (VisualCanvas c, VisualMember m) {
		Rectangle2D cbounds = c.getBounds();
		Rectangle2D mbounds = m.getBounds (true);
		double x = 20, y = 20, width = cbounds.getWidth() - 2 * x, height = cbounds.getHeight() - 2 * y;
		if (width <= 0) width = cbounds.getWidth();
		if (height <= 0) height = cbounds.getHeight();
		double z = Math.min (width, height);
		double ratio = z / Math.max (mbounds.getWidth(), mbounds.getHeight());
        double tx = 0, ty = 0;
		if (mbounds.getX() < x) tx = x - mbounds.getX();
		if (mbounds.getY() < y) ty = y - mbounds.getY();
		if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth()) tx = cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth());
		if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight()) ty = cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight());
		ratio = Math.min (ratio, 1.0);
		if (ratio < 1 || tx != 0 || ty != 0) {
			AffineTransform t = new AffineTransform ();
			t.scale (ratio, ratio);
			m.transform (t);
		}
	}
	public void duplicate () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.duplicateSelection ()) return;
		}
		duplicateSelection (true);
	}
	public ActionManager getActionManager () {
		DocumentEditor docEditor = getDocumentEditor ();
		if (docEditor != null)
			return docEditor.getActionManager ();
		return null;
	}
	public DocumentEditor getDocumentEditor () {
		return getDocumentManager().getSelectedDocumentEditor ();
	}
	/**
	 * Uses the selected document editor, with a 20-pixel offset when offset is true.
	 */
	protected boolean duplicateSelection (boolean offset) { return duplicateSelection (getDocumentEditor(), offset); }
	public abstract boolean usesMagnificationSlider ();
	public boolean includeZoomToEverything () { return true; }
	/**
	 * Created on first request and reused; null when the subclass does not use a slider.
	 */
	public MagnificationSlider getMagnificationSlider () {
		if (!usesMagnificationSlider()) return null;
		if (magnificationSlider == null) {
			magnificationSlider = new MagnificationSlider (this);
		}
		return magnificationSlider;
	}
	protected MagnificationSlider magnificationSlider;
	/**
	 * The selection must be non-empty and start with a VisualMember, otherwise it throws. Members
	 * are sorted into canvas order; each one that is a real child of the canvas is cloned,
	 * unlocked and, with offset, moved by (20,20), and the clone of the lead becomes the new lead
	 * through the action hook. Returns false when no selected item is a VisualComponent.
	 */
	public static boolean duplicateSelection (final DocumentEditor docEditor, boolean offset) {
		SelectionModel selectionModel = docEditor.getSelectionModel();
		Object selected[] = selectionModel.getSelection();
		final Object currentLead = selectionModel.getLeadingSelection();
		if (selected[0] instanceof VisualMember) {
		} else
			throw new IllegalArgumentException ("Cannot duplicate selection of type: " + selected[0].getClass().getName());
		VisualCanvas canvas;
		// Assumes the first member's parent is a VisualCanvas.
		selected = ((VisualCanvas) ((VisualMember) selected[0]).getParent()).sortChildren(selected);
		SelectableTreeNode[] newSelection = new SelectableTreeNode[selected.length];
		
		Object newLeadingSelection = null;
		canvas = null;
		for (int i=0; i<selected.length; i++) {
			if (selected[i] instanceof VisualComponent) {
				canvas = ((VisualComponent) selected[i]).getCanvas ();
				((VisualComponent) selected[i]).setIndicated (false);
			}
		}
		if (canvas == null) return false;
		int ctr = 0;
		for (int i=0; i<selected.length; i++) {
			for (int k=0; k<canvas.getRealChildCount(); k++) {
				if (canvas.getChildAt (k).equals (selected[i]) && selected[i] instanceof VisualMember) {
					newSelection[ctr] = (SelectableTreeNode) ((VisualMember) selected[i]).clone();
					((VisualMember)newSelection[ctr]).setLocked (false);
					if (offset)
						((VisualMember)newSelection[ctr]).translate (20, 20);
					if (selected[i] == currentLead) newLeadingSelection = newSelection[ctr];
					ctr++;
				}
			}
		}
		final Object newLeader = newLeadingSelection;
		try {
			final AddAction addAction = new AddAction (docEditor, canvas, newSelection, false, 2);
			Runnable runnable = new Runnable () {
				public void run () {
					docEditor.getSelectionModel().setLeadingSelection (newLeader);
				}
			};
			addAction.addActionHook (runnable);
			docEditor.getActionManager().perform (addAction);
		} catch (LockedException e) {
		}
		return true;
	}
	public void delete (boolean fromKey) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.deleteSelection ()) return;
		}
		deleteSelection (fromKey);
	}
	protected void deleteSelection (boolean fromKey) {
		final DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		Object selection[] = docEditor.getSelectionModel().getSelection();
		// Nothing is removed when the selection is empty, or when the only selected item is the
		// canvas itself and the command came from a key.
		if (selection.length == 0 || (selection.length == 1 && selection[0] == getCanvas() && fromKey)) {
			// nothing that can be deleted
		} else {
			try {
				RemoveAction r = new RemoveAction (docEditor, docEditor.getSelectionModel().getSelection());
				docEditor.getActionManager().perform (r);
			} catch (LockedException e) {
			}
		}
	}
	private boolean savingWindowSize = true;
	/**
	 * Turning saving off also erases the stored rectangle, so the next pack uses the default.
	 */
	public void setSavingWindowSize (boolean b) {
		savingWindowSize = b;
		if (!b)
			PreferenceManager.roaming.setRectangle (getClass().getName() + ".frame.rect", null);
	}
	/**
	 * Saves bounds, if enabled, and extended state before disposing; iconified is stored as
	 * normal, and maximized erases the rectangle so a later normal window starts from the default.
	 */
	public void dispose () {
		Rectangle r = getBounds ();
		if (savingWindowSize)
			PreferenceManager.roaming.setRectangle (getClass().getName() + ".frame.rect", r);
		if (Misc.getJavaVersion() > 1.3) {
			try {
				int state = getExtendedState();
				if (state == Frame.ICONIFIED) state = Frame.NORMAL;
				PreferenceManager.roaming.setInt (getClass().getName() + ".frame.state", state);
				if (state == Frame.MAXIMIZED_BOTH)
					PreferenceManager.roaming.setRectangle (getClass().getName() + ".frame.rect", null);
		    } catch (RuntimeException e) {
		    	e.printStackTrace ();
		    }
		}
		super.dispose ();
	}
	public abstract EditingPanel getEditingPanel();
	/**
	 * Copies a sorted selection in which each tree node is cloned and detached, posted as a
	 * PaintableVector carrying the lead, or as a plain Vector if that fails. A single text box, or
	 * a scroll pane wrapping one, is posted on its own. Returns the cloned array, or an empty one
	 * without an editor.
	 */
	protected Object[] copySelection () {

		DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
		if (docEditor == null) return new Object[] {};

		Object[] selection = VectorSelectableNode.sort (docEditor.getSelectionModel().getSelection());
		Object lead = docEditor.getSelectionModel().getLeadingSelection ();
		for (int i=0; i<selection.length; i++) {
			Object obj = selection[i];
			if (obj instanceof VectorSelectableNode) {
				obj = ((VectorSelectableNode) obj).clone();
				((VectorSelectableNode) obj).setParent (null);
			}
			selection[i] = obj;
		}
		
		Vector vector;
		try {
			vector = new PaintableVector (selection, lead);
		} catch (Exception e) {
			vector = new Vector ();
			for (int i=0; i<selection.length; i++)
				vector.add (selection[i]);
		}
		
		Object obj = vector;
		if (selection.length == 1) {
			boolean isTextBox = selection[0] instanceof VisualTextBox;
			isTextBox = isTextBox || (selection[0] instanceof VisualScrollPane && 
					((VisualScrollPane) selection[0]).getChildAt(0) instanceof VisualTextBox);
			if (isTextBox) {
				obj = selection[0];
			} 
		}
		
		ClipboardManager.postClipboardContents (obj);
		return selection;
	}
	public void paste () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.pasteFromClipboard()) return;
		}
		pasteClipboard ();
	}
	protected void pasteAudioEntry (AudioEntry e) { }
	/**
	 * Components are unlocked, audio entries go to pasteAudioEntry and are dropped, members lying
	 * outside the canvas are centred, and other objects are converted with createVisualMember and
	 * laid out. A canvas group, an unconvertible object, or a mix of pages and members stops the
	 * paste with an error. The array is changed in place, and only members are passed on to add.
	 */
	public void pasteObjects (Object objects[]) {
		String appName = this.getApplicationName();
		int canvasCtr = 0;
		int memberCtr = 0;
		VisualCanvas vc = getCanvas ();
		Rectangle r = new Rectangle (0, 0, vc.getWidth(), vc.getHeight());
		for (int i=0; i<objects.length; i++) {
			if (objects[i] instanceof VisualComponent) {
				((VisualComponent) objects[i]).setLocked (false);
			} else if (objects[i] instanceof AudioEntry) {
				pasteAudioEntry ((AudioEntry) objects[i]);
				objects[i] = null;
			}
			if (objects[i] == null) continue;
			else if (objects[i] instanceof VisualCanvasGroup) {
				MessageDialog.showErrorDialog (this, appName + Messages.getString("ApplicationFrame.PasteError")); //$NON-NLS-1$
				return;
			} else if (objects[i] instanceof VisualCanvas) {
				canvasCtr++;
			} else if (objects[i] instanceof VisualMember) { 
				memberCtr++;
				VisualMember m = (VisualMember) objects[i];
				Rectangle2D r2 = m.getBounds();
				if (!r.contains (r2)) {
					vc.center (m);
				}
			} else if (objects[i] instanceof VisualMember[]){
				memberCtr += ((VisualMember[]) objects[i]).length;
			} else {
				Object oldObject = objects[i];
				objects[i] = null;
				try {
					VisualMember[] m = VisualMember.createVisualMember (oldObject, null);
					objects[i] = m;
					layoutPastedObjects(m);
					memberCtr += m.length;
				} catch (Exception e) {
					ErrorManager.println (e);
				}
				if (objects[i] == null) { // unsupported object class
					System.err.println ("Unsupported object class: "
							+ oldObject.getClass().getName()); 
					MessageDialog.showErrorDialog (this, appName + Messages.getString("ApplicationFrame.ClipboardReadError")); //$NON-NLS-1$
					return;
				}
			}
		}
		if (memberCtr == 0 && canvasCtr == 0) {
			return;
		}
		if (memberCtr != 0 && canvasCtr != 0) {
			System.err.println ("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\nmemberCtr = "
					+ memberCtr
					+ " canvasCtr = " + canvasCtr);
			MessageDialog.showErrorDialog (this, appName + Messages.getString("ApplicationFrame.ClipboardPasteError")); //$NON-NLS-1$
			return;
		}
		// Flattens single members and member arrays into one array and adds it with type 1,
		// without centring or resizing.
		if (memberCtr > 0) {
			VisualMember m[] = new VisualMember[memberCtr];
			memberCtr = 0;
			for (int i=0; i<objects.length; i++) {
				if (objects[i] instanceof VisualMember)
					m[memberCtr++] = (VisualMember) objects[i];
				else if (objects[i] instanceof VisualMember[]) {
					VisualMember[] array = (VisualMember[]) objects[i];
					for (int j=0; j<array.length; j++)
						m[memberCtr++] = array[j];
				}
			}
			add (m, null, 1, false, false);
			return;
		}
	}
	/**
	 * Each member is scaled to fit and then centred on the current canvas.
	 */
	public void layoutPastedObjects (VisualMember[] m) {
		VisualCanvas c = this.getCanvas();
		for (int i=0; i<m.length; i++) {
			fitMemberOnCanvas (c, m[i]);
			c.center (m[i]);
		}
	}
	/**
	 * Null means no preferred types are passed to ClipboardManager.
	 */
	public String[] getPreferredClipboardTypes () {
		return null;
	}
	/**
	 * Objects held in ClipboardManager.javaObjects take precedence over the system clipboard. A
	 * Vector is unpacked, and tree nodes are cloned again so that pasting twice yields separate
	 * objects.
	 */
	protected void pasteClipboard () {
		Object obj = ClipboardManager.javaObjects;
		if (obj == null)
			obj = ClipboardManager.getClipboardContents (getPreferredClipboardTypes());
		Object[] array;
		if (obj instanceof Vector)
			array = ((Vector) obj).toArray();
		else
			array = new Object[] {obj};
			
		for (int i=0; i<array.length; i++)
			if (array[i] instanceof VectorSelectableNode)
				array[i] = ((VectorSelectableNode) array[i]).clone();

		pasteObjects (array);
	}
	public abstract void updateMenus ();
	public abstract String getApplicationName ();
	/**
	 * Copies and then deletes with fromKey false, so unlike a delete from the keyboard a selection
	 * consisting only of the canvas is not exempt.
	 */
	public void cut () {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			if (vcp.cutSelection ()) return;
		}
		copySelection ();
		delete (false);
	}

	/**
	 * Returned by getSelectionModel; stateChanged adds each newly selected editor's selection
	 * model to it.
	 */
	SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate (this);
	RepaintableDelegate repaintableDelegate = new RepaintableDelegate ();
	/**
	 * Sends repaint requests to the Repaintable stored under KEY_REPAINTABLE on the canvas that
	 * owns the objects. Objects from two different canvases throw, and requests for non-components
	 * or rectangles go to the selected document editor's Repaintable.
	 */
	class RepaintableDelegate implements Repaintable {
		/**
		 * An empty or null array, or one with no VisualComponent, gives an empty rectangle.
		 */
		public Rectangle getBounds (Object[] array) {
			if (array == null || array.length == 0) return new Rectangle (0,0,0,0);
			VisualCanvas parent = null;
			for (int i=0; i<array.length; i++) {
				if (array[i] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) array[i];
					VisualCanvas vc = c.getCanvas();
					if (parent == null)
						parent = vc;
					else if (parent != vc) {
						throw new RuntimeException (Messages.getString("ApplicationFrame.IllegalPaintError")); //$NON-NLS-1$
					}
				}
			}
			if (parent == null) return new Rectangle (0,0,0,0);
			return ((Repaintable) parent.getTransientValue (KEY_REPAINTABLE)).getBounds (array);
		}
		public void repaintAll () {
			VisualCanvas parent = getVisualCanvasPanel().getCanvas();
			if (parent == null) return;
			((Repaintable) parent.getTransientValue (KEY_REPAINTABLE)).repaintAll ();
		}
		public void repaint (Object obj) {
			if (obj == null) return;
			VisualCanvas parent = null;
			if (obj instanceof VisualComponent) {
				VisualComponent c = (VisualComponent) obj;
				// Walks up the parents until a VisualCanvas is reached.
				while (!(c instanceof VisualCanvas))
					c = (VisualComponent) c.getParent();
				parent = (VisualCanvas) c;
				if (parent == null) return;
				((Repaintable) parent.getTransientValue (KEY_REPAINTABLE)).repaint (obj);
				return;
			}
			DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor ();
			((Repaintable) docEditor.get (KEY_REPAINTABLE, null)).repaint (obj);
		}
		/**
		 * Rectangles always go to the selected document editor's Repaintable.
		 */
		public void repaint (Rectangle r) {
			{
				DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor ();
				((Repaintable) docEditor.get (KEY_REPAINTABLE, null)).repaint (r);
				return;
			}
		}
		public void repaint (Object array[]) {
			if (array == null || array.length == 0) return;
			VisualCanvas parent = null;
			for (int i=0; i<array.length; i++) {
				if (array[i] instanceof VisualComponent) {
					VisualComponent c = (VisualComponent) array[i];
					VisualCanvas vc = c.getCanvas();
					if (parent == null)
						parent = vc;
					else if (parent != vc) {
						throw new RuntimeException (Messages.getString("ApplicationFrame.IllegalPaintError")); //$NON-NLS-1$
					}
				}
			}
			if (parent == null) return;
			((Repaintable) parent.getTransientValue (KEY_REPAINTABLE)).repaint (array);
		}
	}
	    
	/**
	 * Walks the current canvas's whole tree and repairs links. A node link whose ID resolves to a
	 * different node is replaced by that node, and one whose ID is not found is replaced by the
	 * numeric ID. A numeric link is turned back into its node when the ID resolves.
	 */
	protected void proofLinks () {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor instanceof VisualDocumentEditor) {
			VisualCanvasPanel vcp = ((VisualDocumentEditor) docEditor).getVisualCanvasPanel();
			if (vcp == null) return;
			VisualCanvas vc = vcp.getCanvas();
			if (vc == null) return;
			TreeNode n = ((TreeNode) vc.getRoot());
			if (n instanceof VectorSelectableNode) {
				VectorSelectableNode root = (VectorSelectableNode) n;
				proofLinks (root, root);
			}
		}
	}
	private void proofLinks (TreeNode node, VectorSelectableNode root) {
		if (node instanceof VisualComponent) {
			VisualComponent c = (VisualComponent) node;
			Object l = c.getLink();
			if (l instanceof VectorSelectableNode) {
				VectorSelectableNode linkNode = (VectorSelectableNode) l;
				Object child = root.getObjectID (linkNode.getID());
				if (child == null)
					c.setLink (new Long (linkNode.getID()));
				else if (child != linkNode)
					c.setLink (child);
			} else if (l instanceof Number) {
				long id = ((Number) l).longValue();
				Object child = root.getObjectID (id);
				if (child != null)
					c.setLink (child);
			}
		}
		// For VectorSelectableNode only the real children are visited.
		int childCount = node.getChildCount();
		if (node instanceof VectorSelectableNode)
			childCount = ((VectorSelectableNode) node).getRealChildCount();
		for (int i = 0; i < childCount; i++) {
			proofLinks (node.getChildAt (i), root);
		}
	}
	public abstract String[] getMediaLibraryKeys ();
	public abstract boolean getMediaLibraryDefaultState (String key);
	
	
	DocumentManagerListener docManagerListener = new DocumentManagerListener ();
	/**
	 * One listener for the document manager's actions, selection changes and list changes.
	 */
	class DocumentManagerListener implements ListDataListener, ChangeListener, ActionListener {
		/**
		 * After each action: menus are updated, focus returns to the content panel while a text
		 * box is being edited, and links are repaired when the action added or removed objects.
		 */
		public void actionPerformed (final ActionEvent e) {
			updateMenus ();
			if (e != null && isTextBoxInEditingMode ()) {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				vcp.getContentPanel().requestFocus();
			}
			Object source = e.getSource();
			if (source instanceof AddAction || source instanceof RemoveAction)
				proofLinks ();
		}
		/**
		 * When the selected editor changes, its selection model is added to the delegate, its
		 * canvas is uncached and every other editor's canvas cached. Then the title, selected
		 * canvas and slider are refreshed, menus updated and selection listeners fired. Every
		 * editor must hold a non-null "VisualCanvas" value.
		 */
		public void stateChanged (final ChangeEvent e) {
			DocumentManager documentManager = getDocumentManager ();
			String name = "";
			DocumentEditor docEditor = documentManager.getSelectedDocumentEditor ();
			VisualCanvas newCanvas = null;
			if (docEditor != null) {
				SelectionModel sm = docEditor.getSelectionModel();
				selectionModelDelegate.addSelectionModel (sm);
				newCanvas = (VisualCanvas) docEditor.get ("VisualCanvas", null);
				if (newCanvas != null) {
					name = newCanvas.getName();
					name = MiscIO.getFileNameWithoutSuffix (name);
					newCanvas.uncache();
				}
			}
			for (int i=0; i<documentManager.getDocumentEditorCount(); i++) {
				docEditor = documentManager.getDocumentEditor (i);
				VisualCanvas c = (VisualCanvas) docEditor.get ("VisualCanvas", null);
				if (c != newCanvas) {
					c.cache();
				}
			}
			updateFrameTitle ();
			VisualCanvas vc = getCanvas ();
			if (vc != null) {
				setSelectedCanvas (vc);
				MagnificationSlider ms = getMagnificationSlider ();
				if (ms != null)
					ms.setVisualCanvasPanel (getVisualCanvasPanel());
			}
			updateMenus ();
			selectionModelDelegate.fireListeners ();
		}
		/**
		 * Any change in the document list only refreshes the menus.
		 */
		public void contentsChanged (final ListDataEvent e) { updateMenus (); }
		public void intervalAdded (final ListDataEvent e) { contentsChanged (e); }
		public void intervalRemoved (final ListDataEvent e) { contentsChanged (e); }
	}
}
