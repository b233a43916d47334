/*
 * Implements the marquee selection tool for the raster image that holds the leading selection of a
 * canvas panel. A press starts a pending rectangle, oval or lasso shape, chosen by a roaming
 * preference; drags update it as a transient value on that image; and the release commits it into
 * an ImageSelection child. The commit is wrapped in an undoable ReplaceImageAction. In wand mode a
 * press flood-fills from the click and traces the mask outline into a path. Presses on an existing
 * selection or on the transform handles are forwarded to the NormalVCPListener, with recursionCtr
 * keeping the forwarded calls from being handled here again. The panel's "mode" property switches
 * selection mode on and off, and leaving it commits any pending shape.
 */
package com.t4l.visual.controls;

import com.t4l.Closet;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.BetterTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.Transform;
import com.t4l.awt.action.SetFillAction;
import com.t4l.awt.action.SetShadowAction;
import com.t4l.awt.action.SetTransparencyAction;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.SelectionEditor;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.FloodFiller;
import com.t4l.raster.paint.Selection;
import com.t4l.tree.TreePosition;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.util.PaintableVector;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeGridAction;
import com.t4l.visual.action.ReplaceTextAction;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.action.SetLockAction;
import com.t4l.visual.job.CropJob;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreeNode;

/**
 * <p>Description: This is what allows the selection in the editor.</p>
 * <P>
 * Properties to know about:
 * <UL>
 * <li>&quot;selection_shape&quot; - shape in the parent images coordinate
 * system
 * <li>&quot;screen_selection_shape&quot; - shape in the absolute screen
 * coordinate system
 * <li>&quot;mode&quot; - on the VisualCanvasPanel. Identifies the mode of the
 * VisualCanvasPanel.
 * </UL>
 */
public class MarqueeListener extends VisualComponentControls
                                      implements MouseListener, MouseMotionListener, KeyListener {

	/**
	 * When true, performing a MarqueeCombinedAction outside a commit switches the panel back to
	 * MARQUEE_MODE; it is static, so it applies to every instance at once.
	 */
	public static			boolean snapBackToMarqueeMode = true;

// Statics for the creating a selection
	public static final String MARQUEE_LISTENER_KEY = "com.t4l.visual.controls.MarqueeListener";
	public static final Cursor crosshairCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
	public static final Cursor arrowCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	public static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	/**
	 * The Point is the cursor hotspot within the bundled image.
	 */
	public static final Cursor lassoCursor = Tech4Learning.createCursor("visual/resources/cursorLasso.gif",
			new Point(3, 15), "Lasso Selection Tool");
	public static final Cursor wandCursor = Tech4Learning.createCursor("visual/resources/cursorWand.gif",
			new Point(6, 6), "Wand Selection Tool");
	static final Stroke plainStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
	static final Stroke dottedStroke[];
	/**
	 * One-pixel stroke used to draw the outline into marqueeImage before the ants pattern is
	 * applied.
	 */
	static final Stroke tempStroke = new BasicStroke(1);

	/**
	 * Four texture paints over the same ants image, anchored one pixel further along each
	 * diagonal; stepping through them makes the pattern appear to crawl. Shared by all instances
	 * and built by the first constructor.
	 */
	static BetterTexturePaint marqueeAnts[];
	/**
	 * Time of the last ants step in milliseconds; 0 means no step has happened yet.
	 */
	static long marqueeAntTimer = 0L;
	/**
	 * Index into marqueeAnts, always wrapped back to 0 once it reaches the array length.
	 */
	static int marqueeAntCtr = 0;

	/**
	 * Region last filled with ants inside marqueeImage: the selection's screen bounds grown by one
	 * pixel on every side. It is erased before a new outline is drawn.
	 */
	static Rectangle marqueeLast;
	/**
	 * Sized to the content panel and replaced whenever the panel's size changes.
	 */
	static BufferedImage marqueeImage; // used to paint the ants

	static {
		// Four dashed strokes with a 4-on, 4-off pattern whose phases step by 2 (0, 2, 4, 6), so
		// each successive stroke shifts the dashes by two pixels.
		dottedStroke = new BasicStroke[]{
			new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,	1, new float[]{4f, 4f}, 0.0f),
			new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,	1, new float[]{4f, 4f}, 2.0f),
			new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,	1, new float[]{4f, 4f}, 4.0f),
			new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,	1, new float[]{4f, 4f}, 6.0f),
		};
	}

    /**
     * Compared with elapsed milliseconds: a repainter0 call 400 ms after the last posted repaint
     * is dropped, not deferred, while one at 501 ms posts again.
     */
    private static final long REPAINT_WAIT = 500; // max once per half second

    /** Sets the menu item that triggers cropping. It may be null. */
    public void setCropMenuItem(JMenuItem i) {
        // Setting the same item again returns early, so the listener is never attached twice.
        if (cropMenuItem == i) return;
        // The listener is moved from the old item to the new one, so only the current item
        // triggers cropping here.
        if (cropMenuItem != null) {
            cropMenuItem.removeActionListener(cropMenuItemListener);
        }
        cropMenuItem = i;
        if (cropMenuItem != null) {
            cropMenuItem.addActionListener(cropMenuItemListener);
            // The enabled state is synced only while the panel is visible; for a hidden panel the
            // item keeps whatever state it had.
            if (vcp.isVisible()) {
                cropMenuItem.setEnabled(hasSelection());
            }
        }
    }

    /** Returns the value set by #setCropMenuItem(). It may be null. */
    public JMenuItem getCropMenuItem() {
        return cropMenuItem;
    }

    /**
     * Inside an ApplicationFrame, the crop happens only when that frame's current canvas panel is
     * this listener's panel, so a menu item shared by several panels crops just the active one.
     * Outside such a frame it always crops.
     */
    private ActionListener cropMenuItemListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
			java.awt.Window w = SwingUtilities.getWindowAncestor(vcp);
			if (w instanceof ApplicationFrame) {
				ApplicationFrame af = (ApplicationFrame) w;
				if (af.getVisualCanvasPanel() == vcp) {
					cropImage();
				}
			} else {
				cropImage();
			}
		}
    };

    JMenuItem cropMenuItem;
    VisualCanvasPanel vcp;

	/**
	 * True while the panel is in MARQUEE_MODE, as set by propertyListener or the snap-back action
	 * listener; most public operations here return early while it is false.
	 */
	boolean inSelectionMode = false;
	/**
	 * Press point in screen pixels, kept unclamped.
	 */
	Point realClickLoc;
	/**
	 * Press point in abstract canvas coordinates, clamped to the parent image's bounds by
	 * constrainToSelectedImage.
	 */
	Point2D clickLoc;
	/**
	 * Image that is, or directly contains, the leading selection, recomputed by
	 * updateSelectedImage; it is null when the leading selection is not part of an image.
	 */
	VisualImage parentImage;
	/**
	 * Lasso path in abstract coordinates: reset and started on each press, extended on each drag
	 * and closed back to the press point on release.
	 */
	GeneralPath polygon = new GeneralPath();
	SelectionModel selectionModel;
	/**
	 * A selection change may commit the previous image through updateSelectedImage(true). With
	 * cropping on, it also queues a background CropJob for the image that was left.
	 */
	ChangeListener selectionModelListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			VisualImage oldParentImage = parentImage;
			updateSelectedImage(true);
			if (isCropping && oldParentImage != null &&
					parentImage != oldParentImage) {
				CropJob job = new CropJob(oldParentImage);
				JobManager.background.addJob(job);
			}
		}
	};
	/**
	 * If true, then cropping is done automatically.
	 **/
	private boolean isCropping = true;

    /** If true, then we're cropping. */
    public boolean isCropping() {
		return isCropping;
	}

	/**
	 * Latest drag position in abstract and in screen coordinates; both are cleared on press and on
	 * release.
	 */
	Point2D draggedLoc;
	Point realDraggedLoc;

    /** If true, then we're cropping. */
	public void setCropping(boolean b) {
		isCropping = b;
	}

	/**
	 * Invokes repainter on the Swing thread, at most once per REPAINT_WAIT.
	 **/
	Runnable repainter0 = new Runnable() {


		// Time of the last posted repaint, kept per runnable instance.
		long lastCalledRepaint = 0L;

		public void run() {
			long t = System.currentTimeMillis();
			// Throttles to one posted repaint per REPAINT_WAIT; the posted repainter runs later on
			// the event thread.
			if (t - lastCalledRepaint > REPAINT_WAIT) {
				SwingUtilities.invokeLater(repainter);
				lastCalledRepaint = t;
			}
		}

	};
	/**
	 * Repaints the region around the selection shape and the parent image's
	 * children, and repaints the last painted rectangle to erase it.
	 **/
	Runnable repainter = new Runnable() {

		// Region repainted on the previous run; repainting it again erases an outline left behind
		// after the selection moved or shrank.
		Rectangle lastPaintedRect;
		// Fetched from the panel on the first run and reused afterwards.
		Repaintable repaintable;

		public void run() {
		    if (vcp == null) return;

		    if (repaintable == null) {
				repaintable = vcp.getRepaintable();
			}

			if (parentImage == null) {
				return;
			}

			// The cached screen shape is preferred; otherwise the pending abstract shape is mapped
			// to the screen, which may also give null.
			Shape shape = (Shape) parentImage.getTransientValue(SCREEN_SELECTION);
        	if (shape == null) {
				Shape viewShape = (Shape) parentImage.getTransientValue(SELECTION);
				shape = vcp.transformToScreen(viewShape);
        	}

        	Rectangle r = null;
			if (shape != null) {
	        	r = shape.getBounds();
        	}
			// Each child's bounds are added so that moved or transformed selection contents are
			// repainted too; with no shape and no children r stays null.
			for (int i=0; i<parentImage.getRealChildCount(); i++) {
				VisualMember m = (VisualMember) parentImage.getChildAt(i);
				Rectangle childBounds = repaintable.getBounds(new Object[] {m});
				if (r == null) {
					r = childBounds;
				}
				else {
					r = r.union(childBounds);
				}
			}

			if (r != null) {
				// Grows the region by one pixel on every side to cover the outline's stroke;
				// bounds (10,10,20,5) become (9,9,22,7).
				r.x--; r.y--;
				r.width += 2;
				r.height += 2;
				vcp.getContentPanel().repaint(r);
			}

			// The previous region is repainted even when nothing new was found, so a vanished
			// outline gets erased.
			if (lastPaintedRect != null) {
				vcp.getContentPanel().repaint(lastPaintedRect);
			}
			// Stores null when nothing was repainted, so the next run has nothing old to erase.
			lastPaintedRect = r;
		}

	};

	/**
	 * Recursively clears both cached shape keys on the node and on every VectorSelectableNode
	 * below it. ImageSelection children also lose their shape, and their bounds become an empty
	 * rectangle.
	 */
	private void stripShapes(VectorSelectableNode n) {
		n.setTransientValue(SELECTION, null);
		n.setTransientValue(SCREEN_SELECTION, null);
		for (int i=0; i<n.getRealChildCount(); i++) {
			javax.swing.tree.TreeNode node = n.getChildAt(i);
			if (node instanceof VectorSelectableNode) {
				stripShapes((VectorSelectableNode) node);
			}
			// ImageSelection children are handled here in addition to the recursion above when
			// they are also VectorSelectableNodes.
			if (node instanceof ImageSelection) {
				((ImageSelection) node).setShape(null);
				((ImageSelection) node).setBounds(new Rectangle(0,0,0,0));
			}
		}
	}

	/**
	 * Entering MARQUEE_MODE starts the repaint timer, leaving it commits the
	 * selection. Any other property change drops the cached screen shapes.
	 **/
	PropertyChangeListener propertyListener = new PropertyChangeListener() {

		// Starts at -1 so the first "mode" event can never count as leaving MARQUEE_MODE.
		int lastMode = -1;

		public void propertyChange(PropertyChangeEvent e) {
			String s = e.getPropertyName();
			// The panel's current mode is read rather than the event's new value.
			if (s.equals("mode")) {
				int mode = vcp.getMode();
				if (mode == VisualCanvasPanel.MARQUEE_MODE) {
					if (vcp.getCanvas() != null) {
					// remove all the tentative shapes
						stripShapes(vcp.getCanvas());
					}
					// Entering the mode discards stale tentative shapes on the whole canvas first,
					// then schedules the throttled ants repaint.
					ActionManager.scheduleTimedRunnable(repainter0, 50L);
					inSelectionMode = true;
				}
				else if (lastMode == VisualCanvasPanel.MARQUEE_MODE) {
					ActionManager.stopRunnable(repainter0);
					// The counter is raised around the commit so that the MarqueeCombinedAction it
					// may produce does not snap the panel straight back into MARQUEE_MODE.
					actionListenerExclusionCtr++;
					commitChanges();
					actionListenerExclusionCtr--;
					inSelectionMode = false;
				}
				lastMode = mode;
			}
			else if (parentImage != null) {
// if any property is changed on the VCP, then get rid of all of the shapes
// so they will get recreated when painted
				parentImage.setTransientValue(MarqueeListener.SCREEN_SELECTION, null);
				// Only the screen-space cache is dropped, on the image and each child; the
				// abstract SELECTION shape stays, and paint rebuilds the screen shape from it.
				for (int i=0; i<parentImage.getRealChildCount(); i++) {
					((VisualMember) parentImage.getChildAt(i)).setTransientValue(
								MarqueeListener.SCREEN_SELECTION, null);
				}
			}
		}

	};

	NormalVCPListener normalVCPListener;
	/**
	 * If this is > 0 then changes of the parentimage via  the editing commands
	 * won't cause this to change to MARQUEE_MODE.
	 **/
	private int actionListenerExclusionCtr = 0;
	/**
	 * Editor whose action manager records every ReplaceImageAction built here and which stores the
	 * "visualTransformControls" and SelectionEditor looked up throughout.
	 */
	DocumentEditor docEditor;
	com.t4l.doc.swing.ApplicationFrame appFrame = null;

	/** Resets the warp handles in image mode when an image is replaced. */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// This relies on a VisualTransformControls being stored in the document editor under
			// "visualTransformControls"; many methods here look it up the same way.
			if (e.getSource() instanceof ReplaceImageAction) {
				VisualTransformControls vtc = (VisualTransformControls) docEditor.get("visualTransformControls", null);
				if (vtc.isImageMode()) {
					vtc.resetWarpHandles();
				}
			}
		}
	};

    /**
     * @param vcp of the canvas that this will handle clicks for.
     * @param normalVCPListener to work with.
     */
	public MarqueeListener(VisualCanvasPanel vcp, final NormalVCPListener normalVCPListener) {
		// The panel and document editor are stored first because the listeners registered next use
		// them.
		this.vcp = vcp;
		docEditor = vcp.getDocumentEditor();
		docEditor.getActionManager().addActionListener(actionListener);
		vcp.getDocumentEditor().set(MARQUEE_LISTENER_KEY, this);
		vcp.addPropertyChangeListener(propertyListener);
		selectionModel = vcp.getSelectionModel();
		selectionModel.addChangeListener(selectionModelListener);
		// Passing false picks the initial parentImage without committing anything, since nothing
		// can be pending yet.
		updateSelectedImage(false);

		this.normalVCPListener = normalVCPListener;

		// Hiding the panel crops the current image, but only when Editor.LAME_VERSION is set.
		vcp.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent evt) {
				if (Editor.LAME_VERSION) {
					cropImage();
				}
			}
		});

	// track the ApplicationFrame this panel is in
    	vcp.addHierarchyListener(new HierarchyListener() {
    		public void hierarchyChanged(HierarchyEvent e) {
				java.awt.Window w = SwingUtilities.getWindowAncestor(vcp);
				// appFrame changes only when the new ancestor is an ApplicationFrame; otherwise it
				// keeps its previous value. The block and unBlock calls elsewhere use it.
				if (w instanceof ApplicationFrame) {
					appFrame = (ApplicationFrame) w;
				}
			}
		});

// Snaps back to MARQUEE_MODE after a marquee action, and drops the cached
// selection shapes of objects changed by other actions.
        vcp.getDocumentEditor().getActionManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
                // Snap-back happens only for marquee actions performed outside a commit (exclusion
                // counter at zero) and only while the static flag allows it.
                if (src instanceof MarqueeCombinedAction && actionListenerExclusionCtr == 0
						&& snapBackToMarqueeMode) {
					vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
					inSelectionMode = true;
				}

				// Cached shapes are invalidated only while in selection mode; other actions are
				// ignored entirely.
				if (!inSelectionMode) {
					return;
				}
				if (src instanceof Action) {
					Action action = (Action) src;
					// The listed action types leave the cached shapes alone; any other action
					// clears the cached shapes of the objects it touched.
					if (action instanceof SetFillAction) {
					}
					else if (action instanceof ChangeGridAction) {
					}
					else if (action instanceof ChangeOrderAction) {
					}
					else if (action instanceof ReplaceTextAction) {
					}
					else if (action instanceof SetAlignmentAction) {
					}
					else if (action instanceof SetFillAction) {
					}
					else if (action instanceof SetLockAction) {
					}
					else if (action instanceof SetShadowAction) {
					}
					else if (action instanceof SetTransparencyAction) {
					}

					else {
						Object obj[] = action.getChangedObjects();
						// For additions and marquee actions, the objects selected after the action
						// are cleared, rather than the action's changed objects.
						if (action instanceof AddAction ||
								action instanceof MarqueeCombinedAction) {
							obj = action.getSelectionAfterAction();
						}

						for (int i=0; i<obj.length; i++) {
							if (obj[i] instanceof VisualComponent) {
								((VisualComponent) obj[i]).setTransientValue(
										SCREEN_SELECTION, null);
								((VisualComponent) obj[i]).setTransientValue(
										SELECTION, null);
							}
						}
					}
				}
			}
		});

		// The static paints are built once; the four anchors (0,0), (1,1), (2,2) and (3,3) shift
		// the tiled pattern one pixel diagonally per step.
		if (marqueeAnts == null) {
            marqueeAnts = new BetterTexturePaint[4];
            BufferedImage antsImage = ImageUtilities.createBufferedImage(
						VisualComponent.class.getResource("resources/marquee_ants.png"));
			marqueeAnts[0] = new BetterTexturePaint(antsImage,
		    		new Rectangle2D.Double(0, 0, antsImage.getWidth(),
						antsImage.getHeight()));
			marqueeAnts[1] = new BetterTexturePaint(antsImage,
		    		new Rectangle2D.Double(1, 1, antsImage.getWidth(),
						antsImage.getHeight()));
			marqueeAnts[2] = new BetterTexturePaint(antsImage,
		    		new Rectangle2D.Double(2, 2, antsImage.getWidth(),
						antsImage.getHeight()));
			marqueeAnts[3] = new BetterTexturePaint(antsImage,
		    		new Rectangle2D.Double(3, 3, antsImage.getWidth(),
						antsImage.getHeight()));
		}

	}

    /**
     * Erases anything visible that's not part of the current clipping region.
     */
    public void eraseOutside() {
        // Does nothing outside selection mode or without a parent image.
        if (!inSelectionMode || parentImage == null) {
			return;
		}
		try {
			// The action is built before the image is changed and performed afterwards, the same
			// order every commit path here uses.
			ReplaceImageAction action = new ReplaceImageAction(docEditor, parentImage);
			parentImage.clear();
			// The selection after the action is set to the one before it, so undo and redo leave
			// the selection model unchanged.
			action.setSelectionAfterAction(action.getSelectionBeforeAction());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

    /**
     * Inverts the current selection.
     */
    public void invertSelection() {
		if (!inSelectionMode) return;

    	commitChanges(COMMIT_INVERT);
    }

    /**
     * Commit kinds for internalCommit. NORMAL adds a pending shape or commits and clears the
     * existing selection, REMOVE clears without committing, INVERT and SELECT_ALL reshape the
     * selection, and DUPLICATE commits but keeps the selection.
     */
    private static final int COMMIT_NORMAL      = 0;
    private static final int COMMIT_REMOVE      = 2;
    private static final int COMMIT_INVERT      = 3;
    private static final int COMMIT_SELECT_ALL  = 4;
    private static final int COMMIT_DUPLICATE  = 5;

	/**
	 * Updates parentImage to track the image holding the leading selection.
	 **/
	private void updateSelectedImage(boolean canCommitChanges) {
		javax.swing.tree.TreeNode leading = null;
		if (selectionModel.getLeadingSelection() instanceof TreeNode) {
			leading = (TreeNode) selectionModel.getLeadingSelection();
		}
		else if (selectionModel.getLeadingSelection() != null){
			throw new RuntimeException("Unexpected object type: " +
					selectionModel.getLeadingSelection().getClass().getName());
		}
		VisualCanvas canvas = vcp.getCanvas();
		if (canvas != null && leading != null && canvas.getIndex(leading.getParent()) != -1) {
			leading = leading.getParent();
		}
		if (leading instanceof VisualImage) {
			if (parentImage != null && parentImage != leading && canCommitChanges) {
				internalCommit(COMMIT_NORMAL, false, true);
			}
			parentImage = (VisualImage) leading;
		}
		else { // not an image
			parentImage = null;
		}

		// Caching listeners are detached from selections that are no longer children of the
		// current parent image, or from all of them when there is none.
		Enumeration e = objectsListenedTo.keys();
		while (e.hasMoreElements()){
			ImageSelection is = (ImageSelection) e.nextElement();
			MarqueeCachingListener listener = (MarqueeCachingListener) objectsListenedTo.get(is);
			if (is.getParent() != parentImage || parentImage == null) {
				objectsListenedTo.remove(is);
				is.removePropertyChangeListener(listener);
			}
		}
	}

	/** Commits the pending selection changes. */
    public boolean commitChanges() {
    	return commitChanges(COMMIT_NORMAL);
    }

    private boolean commitChanges(int type) {
    	boolean b = internalCommit(type, true, true);
    	// The SelectionEditor is refreshed only when something was actually committed.
    	if (b) {
    		updateSelectionEditor();
    	}
    	return b;
    }

    private void updateSelectionEditor() {
		SelectionEditor e = (SelectionEditor) vcp.getDocumentEditor().get(
				SelectionEditor.SELECTION_EDITOR_KEY, null);
		if (e != null) {
			// A selection is reported as existing exactly when the parent image has at least one
			// child.
			if (parentImage == null) {
				e.setSelectionExists(false);
			}
			else {
				e.setSelectionExists(parentImage.getRealChildCount() > 0);
			}
		}
    }

    private void setSelectionExists(boolean b) {
    	SelectionEditor se = (SelectionEditor) vcp.getDocumentEditor().get(
				SelectionEditor.SELECTION_EDITOR_KEY, null);
		// Requires a SelectionEditor stored under SELECTION_EDITOR_KEY. The crop menu item follows
		// the same flag, so cropping is enabled only while a selection exists.
		se.setSelectionExists(b);
		if (cropMenuItem != null) {
			cropMenuItem.setEnabled(b);
		}
	}

    /**
     * Commits the changes to the parent image's selection.
     *
     * @param type one of the COMMIT_ constants.
     * @param canChangeSelection is true if the selection model may be updated.
     * @param wrapChangesInAction is true if the changes are performed as an
     *        undoable action.
     * @return true if something was committed.
     */
    private boolean internalCommit(int type, boolean canChangeSelection, boolean wrapChangesInAction) {
        // A parent image that is no longer in the canvas is looked up again. An empty canvas or no
        // image yields false; a still-detached image throws.
        if (vcp.getCanvas().getIndex(parentImage) == -1) {
			// Passing false re-derives parentImage from the selection model without starting a
			// nested commit.
			updateSelectedImage(false);

			if (vcp.getCanvas().getRealChildCount() == 0) {
				return false;
			}

			if (parentImage != null && vcp.getCanvas().getIndex(parentImage) == -1) {
				// The image's tree is printed before the exception so the detached state can be
				// inspected.
				TreePosition.println(parentImage.getRoot());
				throw new RuntimeException("The parent image is still not valid.");
			}
		}

        // Without a parent image there is nothing to commit.
        if (parentImage == null) return false;

		try {
		    // The frame is blocked with the current tool's cursor; each successful path unblocks
		    // before returning, and the finally clause unblocks on every exit, including
		    // exceptions.
		    if (appFrame != null)	appFrame.block(getCurrentCursor());

            ImageSelection is = null;
            Object[] children = parentImage.getChildArray();
            // An existing selection is reused only when it is the image's single child; in every
            // other case is starts as null.
            if (children.length == 1 && children[0] instanceof ImageSelection) {
                is = (ImageSelection) children[0];
            }

// don't wrap this in an action if the parent image is locked
			ReplaceImageAction action = null;
			// No undo action is built for a locked image, and its changes are then applied
			// directly.
			if (wrapChangesInAction) {
				if (parentImage == null) { throw new NullPointerException(); }
				if (!parentImage.isLocked()) {
					action = new ReplaceImageAction(docEditor, parentImage);
				}
			}

            // Inversion needs at least one child. The old area is read before the nested commit,
            // because that commit may clear the selection.
            if (type == COMMIT_INVERT) {
                if (children.length == 0) {
                    throw new RuntimeException("Cannot invert an empty selected.");
                }
                Area oldShape = is.getShapeArea();
                // The nested call passes false twice, so it neither touches the selection model
                // nor performs its own action; the outer action covers the whole change.
                internalCommit(COMMIT_NORMAL, false, false);
				if (is == null) {
					is = new ImageSelection();
					parentImage.add(is);
				}
				is.setAlpha(parentImage.getAlpha());
				is.setShadowActive(false);
				is.invert(oldShape);
				if (canChangeSelection) {
		            setSelectionExists(true);
					vcp.getSelectionModel().setSelection(new Object[] {is});
				}
				if (action != null) {
					docEditor.getActionManager().perform(action);
				}
		   		if (appFrame != null)	appFrame.unBlock();
				return true;
            } else if (type == COMMIT_SELECT_ALL) {
            	// Any pending shape is committed first. With no reusable selection, the image's
            	// first child is taken, and a new ImageSelection is added only when that is null.
            	internalCommit(COMMIT_NORMAL, false, false);  // fix the bounds of the selection
            	if (is == null) {
            		is = (ImageSelection) parentImage.getChildAt(0);
            	}
				if (is == null) {
					is = new ImageSelection();
					parentImage.add(is);
				}
				is.setAlpha(parentImage.getAlpha());
				is.setShadowActive(false);
            	if (canChangeSelection) {
					vcp.getSelectionModel().setSelection(new Object[] {is});
           		}
           		is.selectAll();
	            setSelectionExists(true);
	            // Selecting everything changes the selection's extent, so the warp handles are
	            // reset.
	            VisualTransformControls vtc = (VisualTransformControls) docEditor.get("visualTransformControls", null);
	            vtc.resetWarpHandles();
				if (action != null) {
					docEditor.getActionManager().perform(action);
				}
           		if (appFrame != null)	appFrame.unBlock();
				return true;
            } else {
	            // The pending shape is taken from the abstract cache, and both caches are cleared
	            // so the next paint rebuilds the outline from the committed selection.
	            Shape shape = (Shape) parentImage.getTransientValue(SELECTION);
	            parentImage.setTransientValue(SELECTION, null);
	            parentImage.setTransientValue(SCREEN_SELECTION, null);

	            Rectangle bounds = null;
	            AffineTransform transform = parentImage.getTransform();
	            Area area = shape == null ? null : new Area(shape);
				if (shape != null) {
					// Bounds are measured through the image's transform. A degenerate shape is
					// dropped: a press and release at the same point gives a 0-wide rectangle, so
					// nothing is added and false is returned.
					bounds = MiscAWT.getBounds(shape, transform, null).getBounds();
				}
				if (bounds != null) {
					if (bounds.width != 0 && bounds.height != 0) {
						if (is == null) {
							is = new ImageSelection();
							parentImage.add(is);
						}
						is.setAlpha(parentImage.getAlpha());
						is.setShadowActive(false);
						// The pending area goes into the reused or newly added selection, and the
						// selection then takes over the image's alpha with its shadow off.
						is.addShape(area);
						if (canChangeSelection) {
							vcp.getDocumentEditor().getSelectionModel().setSelection(new Object[] {is});
							is.setSelected(true);
							setSelectionExists(true);
						}

						parentImage.setTransientValue("selection_shape", null);

						if (action != null) {
							docEditor.getActionManager().perform(action);
						}
// reset the warp handles in image mode
						VisualTransformControls vtc =
							(VisualTransformControls) vcp.getDocumentEditor().get("visualTransformControls", null);
						if (vtc.isImageMode()) {
							vtc.resetWarpHandles();
						}
   						if (appFrame != null)	appFrame.unBlock();
						return true;
					}
					else {
   						if (appFrame != null)	appFrame.unBlock();
					}
				}
				else {
					// no new shape: commit, clear or keep the existing selection
					if (is != null) {
						// With no pending shape, DUPLICATE commits but keeps the selection, and
						// clears canChangeSelection so the selection model stays on it; REMOVE
						// clears without committing; NORMAL commits and then clears.
						if (type == COMMIT_DUPLICATE) {
			 				is.commit();
			 				setSelectionExists(true);
			 				canChangeSelection = false;
						} else if (type == COMMIT_REMOVE) {
			 				is.clear();
			 				setSelectionExists(false);
						} else {
			 				is.commit();
			 				is.clear();
			 				setSelectionExists(false);
						}
			 			// Except for duplicates, the selection model moves from the selection to
			 			// its parent image.
			 			if (canChangeSelection) {
			 				vcp.getSelectionModel().setSelection(new Object[] {is.getParent()});
			 			}
			 			if (action != null) {
							docEditor.getActionManager().perform(action);
						}
   						if (appFrame != null)	appFrame.unBlock();
			 			return true;
					}
   					if (appFrame != null)	appFrame.unBlock();
				}
			}
		}
		catch (Exception e) {
		    // Any exception is printed, and the method then returns false.
		    e.printStackTrace();
		}
		finally {
		    if (appFrame != null)	appFrame.unBlock();
		}
		return false;
	}

    /**
     * Crops to the selected image, or to its selection if it has one.
     */
    public void cropImage() {
		try {
			if (appFrame != null)
			appFrame.block();
			// A null first child means the whole image is cropped; otherwise the first child is
			// cast to ImageSelection and becomes the crop region.
			if(parentImage.getChildAt(0) == null){
				CropCanvasAction action = new CropCanvasAction(vcp.getDocumentEditor(),
					parentImage);
				vcp.getDocumentEditor().getActionManager().perform(action);
			}else{
				CropCanvasAction action = new CropCanvasAction(vcp.getDocumentEditor(),
					(ImageSelection) parentImage.getChildAt(0));
	    		vcp.getDocumentEditor().getActionManager().perform(action);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
    		if (appFrame != null) appFrame.unBlock();
		}
	}

	/** This does nothing */
	public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel canvasPanel) {
		return false;
	}

    /** Used to get stuff to the clipboard */
    public boolean copySelection() {
		// The base class handles the copy unless selection mode is on and the parent image has
		// children, the first of which is a selection with a shape.
		if (parentImage == null || parentImage.getRealChildCount() == 0 ||
				!inSelectionMode) {
			return super.copySelection();
		}
		else if (!hasSelection()) {
			return super.copySelection();
		}

// package up the children of the parent image as a PaintableVector
		Object objs[] = parentImage.getChildArray();
		// Every child is cloned. Outside paste-in-marquee mode, a selection becomes a standalone
		// VisualImage with its transform committed; in that mode the selection itself is copied so
		// pasteFromClipboard can restore it as a selection.
		for (int i=0; i<objs.length; i++) {
			if (!pasteInMarqueeMode && objs[i] instanceof ImageSelection) {
				ImageSelection is = (ImageSelection) objs[i];
				is = (ImageSelection) is.clone();
				is.commitTransform();
				objs[i] = new VisualImage(is);
			}
			else {
				objs[i] = ((VisualMember) objs[i]).clone();
			}
		}
		PaintableVector vector = new PaintableVector(objs, objs[0]);
		ClipboardManager.postClipboardContents(vector);

		return true;
	}

    /** Used to get stuff to the clipboard */
    public boolean cutSelection() {
		if (parentImage == null || !inSelectionMode) {
			return false;
		}

        // Deletion happens only when the copy succeeded, and the copy may have taken the
        // base-class path.
        boolean b = copySelection();
		if (b) {
            deleteSelection();
            return true;
        }
        return false;
	}

	public boolean duplicateSelection() {
		if (!inSelectionMode || parentImage == null || !hasSelection()) {
			return false;
		}
		
		if (!hasSelection()) {
			return false;
		}
		else {

			// Commits the selection in place but keeps it selected; mousePressed calls this for
			// Alt-presses before forwarding the drag.
			commitChanges(COMMIT_DUPLICATE);
			return true;
		}
	}

    /** Deletes the selected region. */
    public boolean deleteSelection() {
		if (parentImage == null || !inSelectionMode) {
			return super.deleteSelection();
		}
		else if (!hasSelection()) {
			return super.deleteSelection();
		}

		Object objs[] = parentImage.getChildArray();
		if (objs.length > 0) {
			// REMOVE clears the selection without committing it into the image.
			commitChanges(COMMIT_REMOVE);
			return true;
		}
		else {
			return super.deleteSelection();
		}
	}

    /** This does nothing */
	public void eventWasConsumed(AWTEvent e) { }

    /** Gets the cursor of the thing. */
	public Cursor getCursor(MouseEvent e, Point2D p) {
		VisualTransformControls vtc = (VisualTransformControls)
			vcp.getDocumentEditor().get("visualTransformControls", null);
		// The transform controls' handles take precedence over the marquee cursors.
		if (vtc.contains(null, p, vcp)) {
			return vtc.getCursor(e, p);
		}
		return getCursor(e);
	}

    /**
     * Registers the image selection ONCE and only once
     */
    private void registerForCaching(ImageSelection is) {
        // Each selection is registered at most once; updateSelectedImage removes the entry when
        // the selection leaves the parent image.
        if (!objectsListenedTo.containsKey(is)) {
			MarqueeCachingListener listener = new MarqueeCachingListener(is);
		    objectsListenedTo.put(is, listener);
		    is.addPropertyChangeListener(listener);
        }
	}

	/**
	 * Maps each watched ImageSelection to the MarqueeCachingListener attached to it.
	 */
	private Hashtable objectsListenedTo = new Hashtable();
	/**
	 * Key of the cached outline in screen coordinates; it is rebuilt lazily from SELECTION or from
	 * the committed selection.
	 */
	private static final String SCREEN_SELECTION = "screen_selection_shape";
	/**
	 * Key of the pending shape in abstract canvas coordinates. The literal strings used elsewhere
	 * in this class equal these two keys.
	 */
	private static final String SELECTION = "selection_shape";

	/**
	 * Keeps the cached outlines in step with a committed selection: a change to its area,
	 * transform or uncommitted transform clears both cached shapes on the parent image, so the
	 * next paint rebuilds them.
	 */
	class MarqueeCachingListener implements PropertyChangeListener {
		ImageSelection is;
		public MarqueeCachingListener(ImageSelection is) {
			this.is = is;
		}
		public void propertyChange(PropertyChangeEvent e) {
			String name = e.getPropertyName();
			if (name.equals("selection area") || name.equals("transform") ||
					name.equals(VisualTransformControls.UNCOMMITTED_TRANSFORM)) {
				VisualImage vi = (VisualImage) is.getParent();
				if (vi != null) {
					vi.setTransientValue(SELECTION, null, true);
					vi.setTransientValue(SCREEN_SELECTION, null, true);
				}
			}
		}
	}


	/**
	 * Nesting level of calls delegated to normalVCPListener, used to avoid
	 * handling them again here.
	 **/
	private int recursionCtr = 0;

	public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel canvasPanel,
						AffineTransform screenTransform, AffineTransform abstractTransform)
	{
		// Each listener paints only for the panel it was built with; any other panel throws.
		if (vcp != canvasPanel) {
		// this would be bad
			throw new IllegalStateException();
		}

		if (!inSelectionMode) {
			return false;
		}

		// While a forwarded drag is in progress, the canvas pass goes to the normal listener
		// instead; the counter lets a nested call back into this method fall through to the
		// marquee drawing.
		if (delegateMouseEvents && c == null && recursionCtr == 0) {
			recursionCtr++;
			normalVCPListener.paint(g, c, vcp, screenTransform, abstractTransform);
			recursionCtr--;
			return true;
		}

		int dotCtr = (int) (System.currentTimeMillis() % 1000L);
		dotCtr /= 250;

		// Only the canvas-wide pass (c == null) draws the outline, and only when there is a parent
		// image.
		if (c == null && parentImage != null) {
			Shape shape = (Shape) parentImage.getTransientValue(SCREEN_SELECTION);
			// A missing screen shape means the outline must be redrawn into marqueeImage; when it
			// is cached, the outline pixels already in the image are only refilled with the next
			// ants step.
			boolean resetImage = shape == null;
			if (shape == null) {
				Shape viewShape = (Shape) parentImage.getTransientValue(SELECTION);
				shape = vcp.transformToScreen(viewShape);
				parentImage.setTransientValue(SCREEN_SELECTION, shape);
			}
			// With no pending shape, the committed selection's outline is used: its shape goes
			// through its own transform, then the transform controls' transform if any, then to
			// the screen, and the result is cached.
			if (shape == null && parentImage.getChildAt(0) instanceof ImageSelection) {
				ImageSelection is = (ImageSelection) parentImage.getChildAt(0);
				registerForCaching(is);
				Shape transformed = is.getShape();
				if (transformed != null) {
					transformed = ((VisualMember) parentImage.getChildAt(0)).
							getTransform().createTransformedShape(transformed);
					VisualTransformControls vtc = (VisualTransformControls)
						vcp.getDocumentEditor().get("visualTransformControls", null);
					Transform transform = vtc.getTransform();
					if (transform != null) {
						transformed = transform.transform(transformed);
					}
					shape = vcp.transformToScreen(transformed);
					parentImage.setTransientValue(SCREEN_SELECTION, shape);
				}
			}

			if (shape != null) {
// the outline is drawn into marqueeImage, then filled with the ants pattern
				g.setTransform(screenTransform);
// push drawing parameters
				RenderingHints oldHints = g.getRenderingHints();
				g.setRenderingHints(VisualComponent.previewHints);
				Stroke oldStroke = g.getStroke();

// draw into marqueeImage
				Rectangle sb = vcp.getContentPanel().getBounds();
				// The offscreen image matches the content panel's size and is returned to the pool
				// when the size changes; a zero or negative size is clamped to 1 by 1.
				if (marqueeImage != null &&
						(marqueeImage.getWidth() != sb.width ||
						marqueeImage.getHeight() != sb.height)) {
					ImageUtilities.checkinImage(marqueeImage);
					marqueeImage = null;
				}
				if (marqueeImage == null) {
					int iw = sb.width;
					int ih = sb.height;
					if (iw <= 0) { iw = 1; }
					if (ih <= 0) { ih = 1; }
					marqueeImage = ImageUtilities.createBufferedImage(iw, ih);
				}
				Graphics2D antGraphics = marqueeImage.createGraphics();
				antGraphics.setRenderingHints(VisualComponent.previewHints);
				// The previous ants region is erased with Clear, and then the new outline is drawn
				// in opaque black.
				if (resetImage) {
					antGraphics.setComposite(AlphaComposite.Clear);
					if (marqueeLast != null) {
						antGraphics.fill(marqueeLast);
					}
					antGraphics.setComposite(AlphaComposite.SrcOver);
					antGraphics.setPaint(Color.BLACK);
					antGraphics.setStroke(tempStroke);
					antGraphics.draw(shape);
				}
				if (marqueeLast == null) {
					marqueeLast = new Rectangle();
				}

				// With SrcIn, the ants paint keeps the destination's alpha, so only the outline
				// pixels take on the pattern and everything else stays transparent.
				antGraphics.setComposite(AlphaComposite.SrcIn);

				// The pattern advances at most once per 250 ms and wraps after the fourth paint.
				if (marqueeAntTimer == 0L || System.currentTimeMillis() - marqueeAntTimer > 250L) {
					marqueeAntCtr++;
					if (marqueeAntCtr >= marqueeAnts.length) {
						marqueeAntCtr = 0;
					}
					marqueeAntTimer = System.currentTimeMillis();
				}

				antGraphics.setPaint(marqueeAnts[marqueeAntCtr]);
				Rectangle selectionBounds = shape.getBounds();
				// The filled region is the shape's bounds grown by one pixel on each side,
				// matching the repainter's margin.
				marqueeLast.setRect(selectionBounds.x - 1,
						selectionBounds.y - 1,
						selectionBounds.width + 2,
						selectionBounds.height + 2);
				antGraphics.fill(marqueeLast);
				antGraphics.dispose();

				int x1 = marqueeLast.x;
				int y1 = marqueeLast.y;
				int x2 = marqueeLast.x + marqueeLast.width;
				int y2 = marqueeLast.y + marqueeLast.height;
				// Only the marqueeLast region is copied, to the same screen position it occupies
				// in marqueeImage.
				g.drawImage(marqueeImage, x1, y1, x2, y2, x1, y1, x2, y2, null);

// pop drawing parameters
				g.setRenderingHints(oldHints);
				g.setStroke(oldStroke);
				// The transform is restored to abstractTransform, which callers must expect rather
				// than the transform in effect on entry.
				g.setTransform(abstractTransform);
			}
			// Returns true whenever a parent image exists, even if no outline was drawn.
			return true;
		}
		return false;
	}

    /**
     * used to scrape from the clipboard
     */
    public boolean pasteFromClipboard() {
		// With no image to paste into, the paste is left to the caller.
		if (!pasteInMarqueeMode || parentImage == null) {
			return false;
		}

		Object obj = ClipboardManager.getClipboardContents(new String[] {});
		VisualMember m[] = getVisualMembers(obj);
		// Only a single ImageSelection is pasted; a longer list returns false, and the finally
		// clause still unblocks the frame.
		if (m.length > 0 && m[0] instanceof ImageSelection) {
			try {
			    if (appFrame != null) appFrame.block();

				ReplaceImageAction action = new ReplaceImageAction(docEditor, parentImage);

				ImageSelection is = null;
				if (m.length == 1 && m[0] instanceof ImageSelection) {
					is = (ImageSelection) ((ImageSelection) m[0]).clone();
				}
				if (is == null) {
					return false;
				}
				// Pasting switches the panel into marquee mode, which commits through
				// propertyListener if the mode actually changes.
				vcp.setMode(VisualCanvasPanel.MARQUEE_MODE);
				is.setAlpha(parentImage.getAlpha());
				is.setShadowActive(false);

				// An existing first-child selection is committed and then takes on the pasted
				// contents, so the image keeps a single selection child; otherwise the clone is
				// added.
				ImageSelection is2 = (ImageSelection) parentImage.getChildAt(0);
				if (is2 != null) {
					is2.commit();
					is2.assign(is);
					vcp.getSelectionModel().setSelection(new Object[] {is2});
				}
				else {
					parentImage.add(is);
					vcp.getSelectionModel().setSelection(new Object[] {is});
				}

				docEditor.getActionManager().perform(action);
			}
			catch (LockedException e) {
				e.printStackTrace();
				return false;
			}
			finally {
			    if (appFrame != null) appFrame.unBlock();
			}

			return true;
		}
		return false;
	}

	private boolean pasteInMarqueeMode = false;

    /** Sets whether clipboard contents are pasted into the marquee selection. */
    public void setPasteInMarqueeMode(boolean b) {
		pasteInMarqueeMode = b;
	}


    /** Returns whether clipboard contents are pasted into the marquee selection. */
    public boolean isPasteInMarqueeMode() {
		return pasteInMarqueeMode;
	}

    /**
     * Turns an object into visual members.
     */
	public VisualMember[] getVisualMembers(Object obj) {

		// A single member becomes a one-element array; a list is converted element by element; any
		// other object goes through createVisualMember.
		if (obj instanceof VisualMember) {
			return new VisualMember[] {(VisualMember) obj};
		}
		else if (obj instanceof List) {
			int ctr = 0;
			List v = (List) obj;
			// Non-member elements are converted, and the first converted member is written back
			// into the caller's list; further members the conversion returns are dropped, and a
			// failure is logged and the element skipped.
			for (int i=0; i<v.size(); i++) {
				Object e = v.get(i);
				if (e instanceof VisualMember) {
					ctr++;
				}
				else {
					try {
						VisualMember t[] = VisualMember.createVisualMember(e, null);
						if (t != null) {
							e = t[0];
							v.set(i, e);
							ctr++;
						}
					}
					catch (Exception ex) {
						ErrorManager.println(ex);
					}
				}
			}
			// A second pass copies the members into an array sized by the count; a list holding a
			// member, a convertible value and junk gives an array of two.
			VisualMember m[] = new VisualMember[ctr];
			ctr = 0;
			for (int i=0; i<v.size(); i++) {
				Object e = v.get(i);
				if (e instanceof VisualMember) {
					m[ctr++] = (VisualMember) e;
				}
			}
			return m;
		}
		else {
			try {
				VisualMember t[] = VisualMember.createVisualMember(obj, null);
				if (t != null) return t;
			}
			catch (Exception ex) {
				ErrorManager.println(ex);
			}
		}

		// Null from createVisualMember, or an exception, gives an empty array.
		return new VisualMember[] {};
	}

	/** This does nothing. */
	public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel canvasPanel,
							AffineTransform screenTransform, AffineTransform abTransform,
							boolean insideScrollPane) {
		return false;
	}

    /**
     * Selects the whole parent image.
     * @return true if this "did something"
     */
    public boolean selectAll() {
		if (!inSelectionMode || parentImage == null) {
			return false;
		}

		commitChanges(COMMIT_SELECT_ALL);
		return true;
	}

    /**
     * Commits and clears the selection.
     * @return true if this "did something"
     */
    public boolean unselect() {
		if (!inSelectionMode || parentImage == null) {
			return false;
		}

		// When the commit changes nothing, the base class's unselect runs.
		if (commitChanges()) {
			return true;
		}

		return super.unselect();
	}

	/**
	 * Sets the cursor on the content panel.
	 */
	public void setCursor(Cursor c) {
		vcp.getContentPanel().setCursor(c);
	}



	private void setCursor(MouseEvent e) {
		Cursor c = getCursor(e);
		if (c != null) {
			setCursor(c);
		}
	}

	/** This is defined if the listener is "in selection mode" for the parent image */
	private Cursor getCursor(MouseEvent e) {
	// don't show a cursor if there's no selected image
		if (!inSelectionMode || parentImage == null) {
			return null;
		}

	// see if the cursor is over an image associated with this listener
		Point2D p = vcp.transformToAbstract(e.getPoint());
		VisualTransformControls vtc = (VisualTransformControls)
			vcp.getDocumentEditor().get("visualTransformControls", null);

		// The cursor is the arrow over any child. In image mode the hit test goes through the
		// transform controls; otherwise it uses the child's own contains.
		boolean overSelection = false;
		for (int i=0; i<parentImage.getRealChildCount(); i++) {

			VisualMember m = (VisualMember) parentImage.getChildAt(i);
			if (vtc.isImageMode()) {
				if (vtc.contains(m, p, vcp)) {
					overSelection = true;
				}
			}
			else {
				if (m.contains(p, true)) {
					overSelection = true;
				}
			}
		}

		if (overSelection) {
			return arrowCursor;
		}

		return getCurrentCursor();
	}

	private Cursor getCurrentCursor()
	{
		// The tool comes from the roaming preference TYPE_KEY, defaulting to MODE_RECT; rectangle,
		// oval and any other mode use the crosshair.
		int mode = PreferenceManager.roaming.getInt(com.t4l.raster.paint.Selection.TYPE_KEY,
				com.t4l.raster.paint.Selection.MODE_RECT);
		if (mode == com.t4l.raster.paint.Selection.MODE_WAND) {
			return wandCursor;
		}
		else if (mode == com.t4l.raster.paint.Selection.MODE_LASSO) {
			return lassoCursor;
		}
		else {
			return crosshairCursor;
		}
	}

	/** Returns true if the parent image has a selection shape. */
	public boolean hasSelection() {
		if (!inSelectionMode) {
			return false;
		}
		else if (parentImage == null) {
			return false;
		}
		else {
			// Only the first child is checked, and it counts only when it is an ImageSelection
			// with a shape.
			if (parentImage.getChildAt(0) instanceof ImageSelection) {
				return ((ImageSelection) parentImage.getChildAt(0)).hasShape();
			}
			return false;
		}
	}

	public void mouseClicked(MouseEvent e) { }

	public void mouseEntered(MouseEvent e) {
		// Entering reuses the move handling so the cursor is right before the first move.
		mouseMoved(e);
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * Set by a press that was forwarded to the normal listener; the drags and the release that
	 * follow are forwarded too, and the release clears it.
	 */
	boolean delegateMouseEvents = false;
	Hashtable originalImages = new Hashtable();
	/**
	 * Screen offset added to forwarded events so the normal listener sees them where the selection
	 * is drawn; the release resets it to zero.
	 */
	int dragDX, dragDY;

	public void mousePressed(MouseEvent e) {
		realDraggedLoc = null;
		realClickLoc = e.getPoint();
		clickLoc = vcp.transformToAbstract(realClickLoc);
		// clickLoc is clamped to the image bounds, while realClickLoc stays unclamped for the wand
		// check below.
		constrainToSelectedImage(clickLoc);

		delegateMouseEvents = false;
		// The lasso path restarts at the clamped press point on every press.
		polygon.reset();
		polygon.moveTo((float) clickLoc.getX(), (float) clickLoc.getY());

		if (parentImage != null && OSTricks.usingTiger) {
			ImageUtilities.prepImageForTiger(parentImage.getBufferedImage());
		}


// If this click is on a member of the selections children, give the event to
// the normal handler.
		if (parentImage != null && recursionCtr == 0) {
			for (int i=0; i<parentImage.getRealChildCount(); i++) {
				VisualMember m = (VisualMember) parentImage.getChildAt(i);
				if (m instanceof ImageSelection) {
					Shape area = ((ImageSelection) m).getShape();

					// In image mode, the selection's shape and the click are mapped through the
					// transform controls' transform. The hit test itself uses the click mapped by
					// the inverse of the child's own transform.
					Shape shape = area;
					VisualTransformControls vtc = (VisualTransformControls)
							vcp.getDocumentEditor().get("visualTransformControls", null);
    				Point2D p = clickLoc;
    				if (vtc.isImageMode() && area != null) {
						shape = vtc.getTransform().transform(area);
						p = vtc.getTransform().transform(clickLoc, null);
					}
		
					Point2D inverseClick = null;
					try {
						// An exception while inverting leaves inverseClick null.
						inverseClick = m.getTransform().createInverse().transform(clickLoc, null);
					}
					catch (Exception e1) { }
		
					if (shape != null && shape.contains(inverseClick)) {
						// A hit makes the selection the leading selection and hands the press to
						// the normal listener, which then drags the selection.
						vcp.getSelectionModel().setLeadingSelection(m);
						delegateMouseEvents = true;
						recursionCtr++;

	// Translate the event to where the selection is drawn.
						Point2D screenLoc = vcp.transformToScreen(p);
						// Rounds to the nearest pixel: a screen x of 120.6 gives 121, and dragDX
						// is 121 minus the event's x.
						int newX = (int)(screenLoc.getX() + 0.5);
						int newY = (int)(screenLoc.getY() + 0.5);
						dragDX = newX - e.getX();
						dragDY = newY - e.getY();
						e.translatePoint(dragDX, dragDY);
						// Alt duplicates first, then forwards a copy of the translated event with
						// modifiers 0, so the normal listener does not see Alt.
						if (e.isAltDown()) {
							duplicateSelection();
							e = new MouseEvent((Component) e.getSource(), e.getID(),
									e.getWhen(), 0, e.getX(), e.getY(),
									e.getClickCount(), e.isPopupTrigger());
						}
						normalVCPListener.mousePressed(e);
						recursionCtr--;
						return;
					}
				}
			}
			VisualTransformControls vtc = (VisualTransformControls) vcp.getDocumentEditor().get("visualTransformControls", null);
			// A press on the transform handles, with no member given, is forwarded as well.
			if (vtc.contains(null, clickLoc, vcp)) {
				delegateMouseEvents = true;
				recursionCtr++;
				normalVCPListener.mousePressed(e);
				recursionCtr--;
				return;
			}
		}

// the wand only works for clicks inside the image
		int mode = PreferenceManager.roaming.getInt(com.t4l.raster.paint.Selection.TYPE_KEY,
													com.t4l.raster.paint.Selection.MODE_RECT);
		// The clamped clickLoc differs from a fresh, unclamped mapping of the same click only when
		// clamping moved it, that is, when the click lies outside the image.
		if (mode == com.t4l.raster.paint.Selection.MODE_WAND &&
				!vcp.transformToAbstract(realClickLoc).equals(clickLoc)) {
			return;
		}

		// A pending shape is committed before a new selection starts.
		commitChanges();

		if (mode == com.t4l.raster.paint.Selection.MODE_WAND) {
			if (appFrame != null) appFrame.block();

			try {
				BufferedImage original = parentImage.getBufferedImage();
				if (parentImage != null && OSTricks.usingTiger) {
					ImageUtilities.prepImageForTiger(original);
				}
				// The flood fill works on a pooled ARGB copy, where the pixels under the image's
				// clipping are erased first; the original pixels are not changed.
				BufferedImage image = ImageUtilities.checkoutImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = image.createGraphics();
				g.setRenderingHints(VisualComponent.qualityHints);
				g.drawImage(original, 0, 0, null);
				Shape oldClipping = parentImage.getClipping();
				if (oldClipping != null) {
					g.setComposite(AlphaComposite.Clear);
					g.fill(parentImage.getClipping());
				}
				g.dispose();

				// The click is mapped to image pixel coordinates by the inverse image transform and
				// then shifted by the image's bounds origin.
				Point2D p = parentImage.getTransform().inverseTransform(clickLoc, null);
				p.setLocation(p.getX() - parentImage.getBounds(false).getX(),
								p.getY() - parentImage.getBounds(false).getY());

	long ti = System.currentTimeMillis();
				// The fill starts at p truncated to int. With an identity transform and bounds
				// origin (50,20), a click at (80,35) starts at pixel (30,15).
				FloodFiller ff = new FloodFiller();
				float tolerance = PreferenceManager.roaming.getFloat(
						com.t4l.raster.paint.Selection.WAND_TOLERANCE, 0.5f);
				BufferedImage mask = ff.makeMask(image, (int) p.getX(), (int) p.getY(), tolerance);
	ti = System.currentTimeMillis();
				// Passing false leaves the original image untouched; the returned path is in pixel
				// coordinates and is moved back to the canvas below.
				GeneralPath shape = filterImages(original, image, mask, false);
	// The traced path is mapped back from pixel to canvas coordinates: the bounds offset, then the transform.
	shape.transform(AffineTransform.getTranslateInstance(parentImage.getBounds(false).getX(), parentImage.getBounds(false).getY()));
	shape.transform(parentImage.getTransform());
	ti = System.currentTimeMillis() - ti;
				ImageUtilities.checkinImage(mask);
	Rectangle r = shape.getBounds();

	// A degenerate traced shape ends the press without changing the selection; the finally clause
	// unblocks the frame.
	if (r.width == 0 || r.height == 0) {
		return;
	}
				ReplaceImageAction action = new ReplaceImageAction(docEditor, parentImage);
				// The first child is reused when present: it is committed and cleared before the
				// new shape goes in; otherwise a new ImageSelection is added.
				ImageSelection is = (ImageSelection) parentImage.getChildAt(0);
				if (is == null) {
					is = new ImageSelection();
					parentImage.add(is);
				}
				else {
					is.commit();
					is.clear();
				}
				is.setAlpha(parentImage.getAlpha());
				is.setShadowActive(false);
				is.addShape(shape);
				vcp.getSelectionModel().setSelection(new Object[] {is});

// make sure the paint is done, call it here.
	repainter.run();
	setCursor(arrowCursor);

	updateSelectionEditor();
				ImageUtilities.checkinImage(image);
				image = null;

				// Both caches are cleared so the next paint draws the outline of the new wand
				// selection.
				parentImage.setTransientValue("selection_shape", null);
				parentImage.setTransientValue("screen_selection_shape", null);

				docEditor.getActionManager().perform(action);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				if (appFrame != null) appFrame.unBlock();
			}
		}
		else {
			setCursor(e);
		}
	}

	public void mouseReleased(MouseEvent e) {
		// The drag state is cleared first, so forwarded and local releases both end with no
		// offset.
		draggedLoc = null;
		realDraggedLoc = null;
		dragDX = 0;
		dragDY = 0;
		// A forwarded press gets its release forwarded too, with clickWasClone reset first;
		// nothing is committed here in that case.
		if (delegateMouseEvents && recursionCtr == 0) {
			recursionCtr++;
			normalVCPListener.clickWasClone = false;
			normalVCPListener.mouseReleased(e);
			recursionCtr--;
			delegateMouseEvents = false;
			return;
		}

// process the final drag position first
		mouseDragged(e);

		int mode = PreferenceManager.roaming.getInt(com.t4l.raster.paint.Selection.TYPE_KEY,
													com.t4l.raster.paint.Selection.MODE_RECT);

		if (parentImage != null && OSTricks.usingTiger) {
			ImageUtilities.prepImageForTiger(parentImage.getBufferedImage());
		}

		if (mode == com.t4l.raster.paint.Selection.MODE_LASSO) {
			// The lasso closes back to the press point, and the cursor becomes the arrow only when
			// the closed path has a non-zero area.
			polygon.lineTo((float) clickLoc.getX(), (float) clickLoc.getY());
			polygon.closePath();
			if (polygon.getBounds().width > 0 && polygon.getBounds().height > 0) {
				setCursor(MarqueeListener.this.arrowCursor);
			}
			else {
				setCursor(MarqueeListener.this.lassoCursor);
			}
			parentImage.setTransientValue("selection_shape", polygon);
		}

		// The wand has already committed during the press, so only the other tools commit on
		// release.
		if (mode != com.t4l.raster.paint.Selection.MODE_WAND) {
			commitChanges();
		}
	}

	/**
	 * Clears the pixels of image outside the mask (and those of original
	 * inside it) and traces the outlines of the mask into a path.
	 * @param changeOriginal true writes the cleared pixels back to original.
	 * */
	private GeneralPath filterImages(BufferedImage original, BufferedImage image, BufferedImage mask, boolean changeOriginal) {

		int w = original.getWidth();
		int h = original.getHeight();

		// Three pooled arrays of w*h ints, returned to the pool at the end.
		int oPixels[] = Closet.getIntArray(w*h);
		int iPixels[] = Closet.getIntArray(w*h);
		int mPixels[] = Closet.getIntArray(w*h);

		original.getRaster().getDataElements(0, 0, w, h, oPixels);
		image.getRaster().getDataElements(0, 0, w, h, iPixels);
		mask.getRaster().getDataElements(0, 0, w, h, mPixels);

		int startIndex = -1;
		// Single pass over the mask. It records the first index, in row-major order, whose low 24
		// bits are zero, so tracing starts at the topmost, then leftmost, such pixel.
		for (int i=0; i<mPixels.length; i++) {
			int m = mPixels[i] & 0x00FFFFFF;
			if (m == 0) {
				oPixels[i] = 0;
				if (startIndex == -1) {
					startIndex = i;
				}
			}
			else {
				iPixels[i] = 0;
			}
			// Only the low 24 bits are kept, so the comparisons below ignore alpha; tracing treats
			// values under 0x100 as inside, and the scan looks for 0xFFFFFF neighbours.
			mPixels[i] = m;
		}

		if (changeOriginal) {
			original.getRaster().setDataElements(0, 0, w, h, oPixels);
		}
		image.getRaster().setDataElements(0, 0, w, h, iPixels);


// check out the mask
		long time = System.currentTimeMillis();
// //////////////////////////////////////////////////////
		final int RIGHT = 0;
		// Current heading of the walk, reset by the scan below before each new outline.
		final int LEFT  = 1;
		final int UP    = 2;
		final int DOWN  = 3;

		int direction = RIGHT;

		GeneralPath path;

	// Without any zero pixel the loop never runs and the path stays empty.
	boolean hitsExist = startIndex != -1;
	// Even-odd winding makes any nested outlines cancel as holes when the path is filled.
	path = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
	while (hitsExist) {
		int startY = startIndex / w;
		int startX = (startIndex - (startY * w));
		path.moveTo(startX, startY);

		// find a bounded region
		int x = startX;
		int y = startY;
		int px = startX;
		int py = startY;

		boolean hasRunOnce = false;

		// Walks cell by cell, trying first a turn to the heading's left (right prefers up, down
		// prefers right, left prefers down, up prefers left), then straight on, then a right turn,
		// else reversing. Only turns add a lineTo at a cell corner, so straight runs become single
		// segments. The loop ends when the walk returns to the start cell.
		while (!hasRunOnce || (x != startX || y != startY)) {
			hasRunOnce = true;
			// mark as traced; still counts as inside the mask
			mPixels[y*w+x] = 255;
			if (direction == RIGHT) {
				if (y > 0 && mPixels[(y-1)*w+x] < 0x000000100) { // prefer up
					px = x+1;
					path.lineTo(px, py);
					y--;
					direction = UP;
				}
				else if (x < w-1 &&     mPixels[y*w+(x+1)] < 0x000000100) { // right
					x++;
				}
				else if (y < h-1 &&     mPixels[(y+1)*w+x] < 0x000000100) { // down
					px = x+1;
					path.lineTo(px, py);
					y++;
					direction = DOWN;
				}
				else {
					px = x+1;
					path.lineTo(px, py);
					x--;
					direction = LEFT;
				}
			}
			else if (direction == DOWN) {
				if (x < w-1 &&     mPixels[y*w+(x+1)] < 0x000000100) { // right
					py = y+1;
					path.lineTo(px, py);
					x++;
					direction = RIGHT;
				}
				else if (y < h-1 && mPixels[(y+1)*w+x] < 0x000000100) { // down
					y++;
				}
				else if (x > 0 &&     mPixels[y*w+(x-1)] < 0x000000100) { // left
					py = y+1;
					path.lineTo(px, py);
					x--;
					direction = LEFT;
				}
				else {
					py = y+1;
					path.lineTo(px, py);
					y--;
					direction = UP;
				}
			}
			else if (direction == LEFT) {
				if (y < h-1 && mPixels[(y+1)*w+x] < 0x000000100) { // down
					px = x;
					path.lineTo(px, py);
					y++;
					direction = DOWN;
				}
				else if (x > 0 &&     mPixels[y*w+(x-1)] < 0x000000100) { // left
					x--;
				}
				else if (y > 0 &&     mPixels[(y-1)*w+x] < 0x000000100) { // up
					px = x;
					path.lineTo(px, py);
					y--;
					direction = UP;
				}
				else {
					px = x;
					path.lineTo(px, py);
					x++;
					direction = RIGHT;
				}
			}
			else if (direction == UP) {
				if (x > 0 &&     mPixels[y*w+(x-1)] < 0x000000100) { // left
					py = y;
					path.lineTo(px, py);
					x--;
					direction = LEFT;
				}
				else if (y > 0 &&     mPixels[(y-1)*w+x] < 0x000000100) { // up
					y--;
				}
				else if (x < w-1 &&     mPixels[y*w+(x+1)] < 0x000000100) { // right
					py = y;
					path.lineTo(px, py);
					x++;
					direction = RIGHT;
				}
				else {
					py = y;
					path.lineTo(px, py);
					y++;
					direction = DOWN;
				}
			}
		}

		// Each traced outline is closed as its own subpath.
		path.closePath();

		// Now find the next untraced edge pixel, scanning on from the last start.
		int startY1 = startIndex / w;
		int startX1 = (startIndex - (startY1 * w));
		hitsExist = false;
		startIndex = -1;
		// Scans on from the last start cell for an inside cell that is still zero, which excludes
		// traced cells marked 255, next to a 0xFFFFFF cell. It checks the left, right, upper and
		// lower neighbour in that order, picks the matching start heading, and stops tracing when
		// none is found.
		outer : for (int yyy=startY1; yyy<h; yyy++) {
			int index = yyy * w;
			for (int xxx= (yyy == startY1 ? startX1 : 0); xxx < w; xxx++) {
				int cell = mPixels[index+xxx];
				if (cell == 0) {
					if (xxx != 0   && mPixels[index+xxx-1] == 0xFFFFFF) {
						direction = UP;
						hitsExist = true;
						startIndex = xxx + index;
						break outer;
					}
					else if (xxx != w-1 && mPixels[index+xxx+1] == 0xFFFFFF) {
						direction = DOWN;
						hitsExist = true;
						startIndex = xxx + index;
						break outer;
					}
					else if (yyy != 0   && mPixels[index-w+xxx] == 0xFFFFFF) {
						direction = RIGHT;
						hitsExist = true;
						startIndex = xxx + index;
						break outer;
					}
					else if (yyy != h-1 &&  mPixels[index+w+xxx] == 0xFFFFFF) {
						direction = LEFT;
						hitsExist = true;
						startIndex = xxx + index;
						break outer;
					}
				}
			}
		}

	}

// //////////////////////////////////////////////////////
		time = System.currentTimeMillis() - time;

	Closet.putIntArray(oPixels);
	Closet.putIntArray(iPixels);
	Closet.putIntArray(mPixels);
		return path;
	}

	/** Forces a point to be inside the selected image. The point is modified. */
	private void constrainToSelectedImage(Point2D p) {
		// Without a parent image the point is left unchanged.
		if (parentImage == null) {
			return;
		}

		// Clamps each axis on its own: with bounds (10,10,100,50), the point (-5,70) becomes
		// (10,60).
		Rectangle2D r = parentImage.getBounds();
		if (p.getX() < r.getX()) {
			p.setLocation(r.getX(), p.getY());
		}
		if (p.getY() < r.getY()) {
			p.setLocation(p.getX(), r.getY());
		}
		if (p.getX() > r.getX() + r.getWidth()) {
			p.setLocation(r.getX() + r.getWidth(), p.getY());
		}
		if (p.getY() > r.getY() + r.getHeight()) {
			p.setLocation(p.getX(), r.getY() + r.getHeight());
		}
	}

	public void mouseDragged(MouseEvent e) {
		// Drags do nothing without a parent image, including forwarded drags.
		if (parentImage == null) {
			return;
		}

		realDraggedLoc = e.getPoint();
		draggedLoc = vcp.transformToAbstract(e.getPoint());
		// Forwarded drags are shifted by the same offset as the press, so the normal listener sees
		// a consistent path.
		if (delegateMouseEvents && recursionCtr == 0) {
			recursionCtr++;
			e.translatePoint(dragDX, dragDY);
			normalVCPListener.mouseDragged(e);
			recursionCtr--;
			return;
		}

		int mode = PreferenceManager.roaming.getInt(com.t4l.raster.paint.Selection.TYPE_KEY,
				com.t4l.raster.paint.Selection.MODE_RECT);

		constrainToSelectedImage(draggedLoc);

		// The lasso appends each clamped drag point and invalidates the screen cache so the
		// outline is rebuilt.
		if (mode == com.t4l.raster.paint.Selection.MODE_LASSO) {
			setCursor(lassoCursor);
			polygon.lineTo((float) draggedLoc.getX(), (float) draggedLoc.getY());
			parentImage.setTransientValue("selection_shape", polygon);
			parentImage.setTransientValue("screen_selection_shape", null);
		}
		else {
			// Shift snaps draggedLoc relative to clickLoc through MiscAWT.snapPoint, which
			// modifies draggedLoc.
			if (e.isShiftDown()) {
				MiscAWT.snapPoint(clickLoc, draggedLoc, Math.PI / 2.0, Math.PI / 4.0);
			}

			Point2D p1 = clickLoc;
			// Alt reflects draggedLoc through clickLoc, so the shape is centred on the press
			// point: a click at (10,10) and a drag to (14,13) give d = 5 and p1 = (6,7).
			if (e.isAltDown()) {
				double d = clickLoc.distance(draggedLoc);
				double theta = Math.atan2(p1.getY() - draggedLoc.getY(),  p1.getX() - draggedLoc.getX());
				p1 = new Point2D.Double(2.0 * d * Math.cos(theta) + draggedLoc.getX(),
										2.0 * d * Math.sin(theta) + draggedLoc.getY());
			}

			// Rectangle and oval store a new shape spanning p1 and the drag point, and drop the
			// stale screen cache.
			if (mode == com.t4l.raster.paint.Selection.MODE_RECT) {
				setCursor(crosshairCursor);
				Rectangle2D r = new Rectangle2D.Double();
				r.setFrameFromDiagonal(draggedLoc, p1);
				parentImage.setTransientValue("selection_shape", r);
				parentImage.setTransientValue("screen_selection_shape", null);
			}
			else if (mode == com.t4l.raster.paint.Selection.MODE_OVAL) {
				setCursor(crosshairCursor);
				Ellipse2D ellipse = new Ellipse2D.Double();
				ellipse.setFrameFromDiagonal(draggedLoc, p1);
				parentImage.setTransientValue("selection_shape", ellipse);
				parentImage.setTransientValue("screen_selection_shape", null);
			}
		}
		// Each drag repaints immediately, bypassing repainter0's throttle.
		repainter.run();
	}

	/**
	 * True if the VisualTransformControls handled the last move event, so
	 * they also get the move that leaves them.
	 **/
	private boolean visualTransformControlsUsedLast = false;

	public void mouseMoved(MouseEvent e) {
		VisualTransformControls vtc = (VisualTransformControls)
						vcp.getDocumentEditor().get("visualTransformControls", null);
		Point2D p = vcp.transformToAbstract(e.getPoint());
		boolean b = vtc.contains(null, p, vcp);
		// While over the transform controls, moves go to the normal listener, and this method
		// returns without setting a marquee cursor.
		if (b || visualTransformControlsUsedLast) {
			recursionCtr++;
			if (b) {
				normalVCPListener.mouseMoved(e);
			}
			else {
				// When the flag is set but the pointer is no longer over the controls, the event
				// goes straight to the transform controls.
				vtc.processEvent(e, p, vcp, vcp.getScreenTransform(), vcp.getRendererTransform(), false);
			}
			recursionCtr--;
			if (b) {
				return;
			}
		}
		// The flag is cleared, and the cursor then follows the marquee rules.
		visualTransformControlsUsedLast = false;

		setCursor(e);
	}

	public void keyPressed(KeyEvent e) {
		// All key events are passed straight to the normal listener.
		normalVCPListener.keyPressed(e);
	}

	public void keyReleased(KeyEvent e) {
		normalVCPListener.keyReleased(e);
	}

	public void keyTyped(KeyEvent e) {
		normalVCPListener.keyTyped(e);
	}

}
