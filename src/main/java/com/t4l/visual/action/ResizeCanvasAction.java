/*
 * An undoable action that gives one or more canvases a new size and resolution, and either scales
 * their contents by the size ratio or shifts them by an anchor. doWork first saves the view center
 * as a fraction of the panel's canvas size. For each canvas it then records the old bounds and
 * resolution under the canvas ID, applies the new values, and stores the content transform it used
 * under the same ID. At the end it puts the center back at the same fraction. undoWork reads these
 * tables, restores each canvas and inverts its stored transform. When more than one canvas changes
 * under an ApplicationFrame, a feedback monitor shows progress and lets the user cancel.
 */
package com.t4l.visual.action;

import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ResizeCanvasAction extends Action
{
    /**
     * Two steps can only merge in concatenateAfter when both keys are non-null and equal.
     */
    Object eventKey;    
    /**
     * Bounds of each canvas before doWork, keyed by Long canvas ID; undoWork restores them.
     */
    Hashtable oldBounds;
    MeasuredDimension2D newBounds;
    DocumentEditor docEditor;
    boolean scale;
    /**
     * Resolution of each canvas before doWork as a Float, keyed by Long canvas ID.
     */
    Hashtable oldResolution;
    float newResolution;
    /**
     * Values 1 to 9 pick the anchor on a 3x3 grid, read left to right and then top to bottom, so 1
     * is top-left, 5 is center and 9 is bottom-right; -1 means contents are not moved.
     */
    int anchor;

    public ResizeCanvasAction( DocumentEditor docEditor, VisualCanvas canvas, MeasuredDimension2D newBounds, boolean scale, Object eventKey)
        throws LockedException
    {
        // Wraps the single canvas in an array and delegates to the array form.
        this( docEditor, new VisualCanvas[]{canvas}, newBounds, scale, eventKey);
    }
    
    public ResizeCanvasAction( DocumentEditor docEditor, VisualCanvas[] canvases, MeasuredDimension2D newBounds, boolean scale, Object eventKey)
        throws LockedException
    {
        // Uses no anchor and the first canvas' resolution, so an empty array throws
        // ArrayIndexOutOfBoundsException here.
        this( docEditor, canvases, newBounds, scale, -1, (float)canvases[0].getResolution(), eventKey);
    }
    
    public ResizeCanvasAction( DocumentEditor docEditor, VisualCanvas canvas, MeasuredDimension2D newBounds, boolean scale, int anchor, float resolution, Object eventKey)
        throws LockedException
    {
        this( docEditor, new VisualCanvas[]{canvas}, newBounds, scale, anchor, resolution, eventKey);
    }

    public ResizeCanvasAction( DocumentEditor docEditor, VisualCanvas[] canvases, MeasuredDimension2D newBounds, boolean scale, int anchor, float resolution, Object eventKey)
        throws LockedException
    {
        super( docEditor, canvases );
        this.docEditor = docEditor;
        this.eventKey = eventKey;
        this.newBounds = (MeasuredDimension2D)newBounds.clone();
        this.scale = scale;
        this.anchor = anchor;
        this.newResolution = resolution;
    }
    
    public boolean concatenateAfter( Action earlierAction)
    {
        // The earlier action must be a ResizeCanvasAction, or this cast throws ClassCastException.
        ResizeCanvasAction r = (ResizeCanvasAction)earlierAction;
        if (r.eventKey==null || eventKey==null) return false;
        if (!r.eventKey.equals(this.eventKey)) return false;
        if (r.scale != scale) return false;
        // We don't care if anchor is different.  Simply use the one from the most recent action.
        oldBounds = r.oldBounds;
        // The earlier step's resolutions, view center and content changes are kept too, so one
        // undo reverses both steps.
        oldResolution = r.oldResolution;
        xPercent = r.xPercent;
        yPercent = r.yPercent;
        Enumeration e = r.transforms.keys();
        while (e.hasMoreElements()) {
            Object id = e.nextElement();
            // Copies this step's transform so that the concatenation does not change the stored
            // object; canvases that only the earlier step touched start from identity.
            AffineTransform t = transforms.containsKey( id) ? new AffineTransform( (AffineTransform)transforms.get( id)) : new AffineTransform();
            // The result applies the earlier change first and this step's change second, so its
            // inverse undoes both; for example, scales of 2 and then 1.5 combine to 3 and undo by
            // 1/3.
            t.concatenate( (AffineTransform)r.transforms.get( id));
            transforms.put( id, t);
        }
        // A step that moved nothing keeps the earlier anchor, so undo still moves the contents back.
        if (anchor == -1) anchor = r.anchor;
        return true;
    }
    
    /**
     *  Get the VisualCanvasPanel from the document editor.
     */
    private VisualCanvasPanel getVisualCanvasPanel()
    {
        // An editor that is not a VisualDocumentEditor must keep the panel under a fixed key.
        if (docEditor instanceof VisualDocumentEditor) {
            return ((VisualDocumentEditor)docEditor).getVisualCanvasPanel();
        } else {
            return (VisualCanvasPanel)docEditor.get("VisualCanvasPanel key", null);
        }
    }
        
    /**
     * Offsets of the last anchored move, in pixels.
     */
    float dx=0f;
    float dy=0f;
    /**
     * View center as a fraction of the panel canvas' pixel size; for example, a center x of 300 on
     * a 600-pixel-wide canvas gives 0.5.
     */
    double xPercent;
    double yPercent;
    /** The last scale applied in doWork. */
    AffineTransform transform = new AffineTransform();
    /** The change doWork made to each canvas' contents (scale or anchored move), by canvas ID, for undo. */
    Hashtable transforms = new Hashtable();
        
    public void doWork()
        throws NoninvertibleTransformException
    {
        DocumentEditor docEditor = getDocumentEditor();
        
        // We're going to keep track of the ratio of the old center to the document so we can move the center
        // point around on the canvas.

        VisualCanvasPanel vcp = getVisualCanvasPanel();
        Point2D oldCenter = vcp.getCenter();
        MeasuredDimension2D p = vcp.getCanvas().getDimension2D();
        // Unit 0 is pixels at the canvas' own resolution, so the fractions do not depend on the
        // display units.
        p.setUnits( 0, vcp.getCanvas().getResolution());
        xPercent = oldCenter.getX() / p.getWidth();
        yPercent = oldCenter.getY() / p.getHeight();
                
        Object[] canvas = getChangedObjects();
        oldBounds = new Hashtable();
        oldResolution = new Hashtable();        

        FeedbackMonitor monitor = null;
        Vector           canvasesToRecache = null;
        ApplicationFrame w = null;
        if (docEditor.getRootFrame() instanceof ApplicationFrame)  {
            w = (ApplicationFrame)docEditor.getRootFrame();
        }
        
        // A monitor is shown only for more than one canvas and only when the root frame is an
        // ApplicationFrame.
        if (canvas.length > 1 && w != null) {

            if (scale)
            {
                // Collect the canvases that contain text boxes; only those get recached.
                canvasesToRecache = new Vector();
                for (int i=0; i<canvas.length; i++)
                {
                    // Setting j to the child count ends this inner loop at the first text box, so
                    // each canvas is added once.
                    for (int j=0; j<((VisualCanvas)canvas[i]).getChildCount(); j++)
                    {
                        VisualMember m = (VisualMember)((VisualCanvas)canvas[i]).getChildAt(j);
                        if (m instanceof VisualScrollPane) {
                            // A text box inside a scroll pane is found through the pane's first
                            // child.
                            m = (VisualMember)((VisualScrollPane)m).getChildAt(0);
                        }
                        if (m instanceof VisualTextBox) {
                            canvasesToRecache.add(canvas[i]);
                            j=((VisualCanvas)canvas[i]).getChildCount();
                        }
                    }
                }
                
                monitor = w.showFeedbackMonitor(0, "Resizing Objects...","Resizing");
            
                // With fewer than two canvases to recache the progress is shown as indeterminate.
                if (canvasesToRecache.size() < 2)
                {
                    // With 0 or 1 canvas to recache, counting progress would show nothing useful.
                    monitor.setIndeterminate(true);
                    
                }
                else
                    monitor.setMaximum(canvasesToRecache.size());
            }
            else
            {
                monitor = w.showFeedbackMonitor(0, "Resizing Objects...","Resizing");
                monitor.setMaximum( canvas.length);
            }
        }
        
        // The finally block closes the monitor on success, on cancel and on any exception.
        try {    
            for (int i=0; i<canvas.length; i++)
            {
                // A cancel is checked before each canvas; canvases already processed keep their
                // new size.
                if (monitor!=null && monitor.isCancelled()) throw new UserCancelledException();
                VisualCanvas k = ((VisualCanvas)canvas[i]);
                MeasuredDimension2D oldBounds2 = k.getDimension2D();
                // Old values are stored before the canvas is changed, since undoWork and
                // concatenateAfter rely on them.
                oldBounds.put( new Long( k.getID()), oldBounds2);
                oldResolution.put( new Long(k.getID()), new Float(k.getResolution()));
                // Both sizes are converted to pixels at their own resolutions, so the ratio
                // compares real pixel sizes even when the resolution changes.
                MeasuredDimension2D d = (MeasuredDimension2D)oldBounds2.clone();
                d.setUnits( 0, k.getResolution());
                MeasuredDimension2D d2 = (MeasuredDimension2D)newBounds.clone();
                d2.setUnits( 0, newResolution);
                k.setResolution( newResolution);
                k.setDimensions2D( newBounds);
                if (k.getCanvasGroup()!=null)
                    k.getVisualRoot().resetCachedValues();
                // For example, an old width of 600 pixels and a new width of 900 gives a ratio of
                // 1.5.
                double w2 = d2.getWidth()/d.getWidth();
                double h2 = d2.getHeight()/d.getHeight();
                
                if (scale) {
                    // The transform field is overwritten for each canvas, so it ends up holding
                    // the last canvas' scale.
                    transform = AffineTransform.getScaleInstance( w2, h2);
                    k.transformContents( transform);
                    transforms.put( new Long( k.getID()), transform);
                    
                    // A scaled canvas is only recached when it has text in it.
        
                    if (canvasesToRecache != null && monitor != null && canvasesToRecache.contains(k))
                    {
                        k.clearThumbnails();
                        // On the last canvas the bar switches to indeterminate instead of setting
                        // progress to the maximum.
                        int pval = monitor.getProgress() + 1;
                        if (pval == monitor.getMaximum())
                            monitor.setIndeterminate(true);
                        else
                            monitor.setProgress(pval);
                        // The canvas is uncached and its thumbnail is rebuilt and checked back in;
                        // it is recached only if it was cached before.
                        boolean wasCached = k.isCached();
                        k.uncache();
                        ImageUtilities.checkinImage( k.getThumbnail(null,null,false));
                        if (wasCached)
                        {
                            k.cache();
                        }
                    }
                    else
                    {
                        Object o = k.getThumbnailState();
                        k.setThumbnailState(o);
                    }
                } 
                else if (anchor != -1) {
                    // If scaling is false and anchor is not -1, translate the contents within the canvas accordingly.
                    
                    if (monitor!=null) monitor.setProgress( i);
                    // This will be the proportion of the difference from the old dimensions that goes to the left/right
                    float ax,ay;
                    // ax and ay give the share of the size change that is added before the
                    // contents; for example, anchor 1 leaves them in place and puts all growth
                    // right and below.
                    switch( anchor)
                    {
                        case 1:
                            ax = 0f;
                            ay = 0f;
                            break;
                        case 2:
                            ax = 0.5f;
                            ay = 0f;
                            break;
                        case 3:
                            ax = 1f;
                            ay = 0f;
                            break;
                        case 4:
                            ax = 0f;
                            ay = 0.5f;
                            break;
                        case 5:
                            ax = 0.5f;
                            ay = 0.5f;
                            break;
                        case 6:
                            ax = 1f;
                            ay = 0.5f;
                            break;
                        case 7:
                            ax = 0f;
                            ay = 1f;
                            break;
                        case 8:
                            ax = 0.5f;
                            ay = 1f;
                            break;
                        case 9:
                            ax = 1f;
                            ay = 1f;
                            break;
                        default:
                            throw new IllegalArgumentException( "Unrecognized anchor value: " + anchor);
                    }
                    // d and d2 are the old and new sizes in pixels (copies; newBounds and the stored
                    // old bounds keep their units).
                    float dx2 = (float)(d2.getWidth() - d.getWidth());
                    float dy2 = (float)(d2.getHeight() - d.getHeight());
                    dx = dx2 * ax;
                    dy = dy2 * ay;
                    // Only the real children are moved; the move is stored per canvas for undo.
                    for (int j=0; j<k.getRealChildCount(); j++) {
                        VisualMember m = (VisualMember)k.getChildAt( j);
                        m.translate( dx, dy);
                    }
                    // Only an anchored move stores a transform when not scaling; with anchor -1
                    // nothing is stored and undoWork skips inversion.
                    transforms.put( new Long( k.getID()), AffineTransform.getTranslateInstance( dx, dy));
                    // The canvas is recached the same way as a scaled canvas with text in it.
                    boolean wasCached = k.isCached();
                    k.uncache();
                    ImageUtilities.checkinImage( k.getThumbnail(null, null, false));
                    if (wasCached)        k.cache();
                }
            }
            
            // Update the unit indicator on the bottom left of the window.
            docEditor.set( "units", new Integer( newBounds.getUnits()));
            // The rulers are redrawn after the units and sizes change.
            vcp.repaintRulers();
                        
            // Restore the view center relative to the new canvas size.
            MeasuredDimension2D change = new MeasuredDimension2D( newBounds);
            change.setUnits( 0, vcp.getCanvas().getResolution());
            // For example, an xPercent of 0.5 and a new width of 800 pixels put the center at x =
            // 400.
            Point2D newCenter = new Point2D.Double( xPercent * change.getWidth(), yPercent * change.getHeight());
            vcp.setCenter( newCenter);
        }
        finally {
            // Called even when a cancel or an error ends the loop early.
            if (monitor!=null) monitor.finish();
        }
    }

    public boolean shouldRunInsideAWT()
    {
        return false;
    }

    
    /**
     * The resolution is restored before the transform is inverted and the bounds are reset.
     */
    public void undoWork()
        throws NoninvertibleTransformException
    {
        Object[] obj = getChangedObjects();
        for (int i=0; i<obj.length; i++)
        {
            VisualCanvas k = ((VisualCanvas)obj[i]);
            float f = ((Float)oldResolution.get( new Long(k.getID()))).floatValue();
            k.setResolution( f);
            // No transform was stored when neither scaling nor anchoring was done, so no inversion
            // is needed.
            if (scale || anchor != -1) {
                // Undoes this canvas' scale or move by inverting its stored transform; a zero ratio
                // makes it non-invertible and throws.
                AffineTransform inverse = ((AffineTransform)transforms.get( new Long(k.getID()))).createInverse();
                k.transformContents( inverse);
            }
            MeasuredDimension2D d = (MeasuredDimension2D)oldBounds.get( new Long(k.getID()));
            k.setDimensions2D(d);
            // Update the unit indicator on the bottom left of the window.
            docEditor.set( "units", new Integer( d.getUnits()));
            
            if (k.getCanvasGroup()!=null) k.getVisualRoot().resetCachedValues();
        }
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (vcp==null) throw new NullPointerException( "No VisualCanvasPanel is defined for this document editor.");
        vcp.repaintRulers();
        // The panel's canvas must be among the changed canvases, since its old bounds and
        // resolution are looked up by its ID.
        MeasuredDimension2D d2 = (MeasuredDimension2D)oldBounds.get( new Long(vcp.getCanvas().getID()));
        MeasuredDimension2D change = new MeasuredDimension2D( d2);
        float res = ((Float)oldResolution.get( new Long( vcp.getCanvas().getID()))).floatValue();
        change.setUnits( 0, res);
        // The fractions saved by doWork, or by the earliest merged step, place the center on the
        // old size.
        Point2D newCenter = new Point2D.Double( xPercent * change.getWidth(), yPercent * change.getHeight());
        vcp.setCenter( newCenter);        
    }
}
