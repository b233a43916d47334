/*
 * Routes AWT mouse and key events from a VisualCanvasPanel to its array of
 * VisualComponentControls, walking from the last control to the first so that the first control
 * whose processEvent returns true handles the event and every remaining control gets
 * eventWasConsumed instead. When no control takes an event, the listener supplies default editing:
 * hover indication, click and shift-click selection, marquee selection, dragging the selection as
 * a translucent image that becomes a translate action on release, arrow-key nudging and deletion.
 * paint draws canvas members, hides the members being dragged while a drag image stands in for
 * them, and then overlays selection and indication outlines. Those outlines are cached per
 * component as transient values and discarded when actions or panel property changes make them
 * stale. Key presses pause the shared background job manager, and key releases or loss of focus
 * resume it through a counter.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.SwingConstants;
import javax.swing.event.MouseInputListener;

/**
 * Each AWT callback below only forwards to a matching inner method that returns whether the event
 * was handled, so direct callers of the inner methods can see that result while AWT ignores it.
 */
public class NormalVCPListener implements MouseInputListener, KeyListener{

    /**
     * The constructor stores this instance in the DocumentEditor under this key, so code that
     * holds the editor can retrieve the listener with get.
     */
    public static final String NORMAL_VCP_LISTENER_KEY = "normal vcp listener key";
    /**
     * Transient-value keys on each VisualComponent: the cached dashed stroke area and the cached
     * solid stroke area of its outline, both built in drawSelectionAndIndication.
     */
    public static final String DOTTED_OUTLINE_KEY = "dotted outline key";
    public static final String FULL_OUTLINE_KEY = "full outline key";
    /**
     * Holds a Long of System.currentTimeMillis taken when the two cached shapes were last reset; a
     * value older than lastPropertyChange marks both shapes as stale.
     */
    public static final String CACHED_OUTLINE_KEY = "cached outline time stamp key";
    /**
     * Cursor set by innerMouseDragged whenever the default drag path moves the selection.
     */
    public static final Cursor moveCursor = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    /**
     * One-unit strokes are drawn directly with g.draw on the thin-line path, with antialiasing
     * switched off so the lines stay crisp.
     */
    static final Stroke thinFullStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1);
    /**
     * Dash pattern of 5 on and 5 off starting at phase 0; drawing it in black over a solid white
     * stroke of the same width gives alternating black and white segments that stay visible on any
     * background.
     */
    static final Stroke thinDottedStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
        new float[]{5,5},0);
    /**
     * Two-unit strokes are never passed to setStroke; createStrokedShape turns them into filled
     * areas, which can be cached and refilled on later paints without stroking again.
     */
    static final Stroke fullStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1);
    static final Stroke dottedStroke = new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
        new float[]{5,5},0);
    
    /**
     * Chooses between the uncached thin-line path and the cached two-unit path in
     * drawSelectionAndIndication.
     */
    private boolean usingThinLines = false;
    /**
     * vcp is assigned in the constructor, so this setter is only usable after construction; the
     * repaint makes the new line style show at once.
     */
    public void setUsingThinLines( boolean value ) {
        this.usingThinLines = value;
        vcp.repaint();
    }
    public boolean isUsingThinLines() {
        return this.usingThinLines;
    }
    /**
     * Alpha 128 of 255 makes these colours about half transparent; indicated but unselected
     * components get them, while selected components get opaque white and black.
     */
    public static Color translucentBlack = new Color( 0, 0, 0, 128 );
    public static Color translucentWhite = new Color( 255, 255, 255, 128 );
    /**
     * Time in milliseconds of the latest property change fired by vcp; at paint time any component
     * whose CACHED_OUTLINE_KEY stamp is earlier drops its cached shapes.
     */
    private long lastPropertyChange = 0;
    /**
     * The panel whose events this listener handles and whose canvas it paints; fixed by the
     * constructor.
     */
    VisualCanvasPanel vcp;
    /**
     * Controls in dispatch order: event loops walk from the end, so later entries get first chance
     * at an event, while paint loops walk from the start.
     */
    VisualComponentControls[] controls;
    /**
     * Refreshes controls whenever the panel reports a change of its control set by that exact
     * property name, so the next event or paint uses the new array.
     */
    PropertyChangeListener propertyChangeListener =
        new PropertyChangeListener() {
            public void propertyChange( PropertyChangeEvent e ) {
                String s = e.getPropertyName();
                if( s.equals( "VisualCanvasPanel visual component controls" ) )
                    controls =
                        vcp.getVisualComponentControls();
            }
        };
    /**
     * Registers the listener that keeps controls current before reading the array, then adds the
     * focus, property-time and action listeners and publishes this instance in the document
     * editor.
     */
    public NormalVCPListener( final VisualCanvasPanel vcp ) {
        this.vcp = vcp;
        vcp.addPropertyChangeListener( this.propertyChangeListener );
        this.controls = vcp.getVisualComponentControls();
        // If focus leaves the content panel while a key press has paused background jobs, the
        // matching key release may never reach this listener, so focus loss resumes one suspension
        // here.
        vcp.getContentPanel().addFocusListener( new FocusListener() {
                                                    public void focusGained( FocusEvent e )
                                                    {
// do nothing
                                                    }
                                                    public void focusLost( FocusEvent e )
                                                    {
// return background jobs to active
                                                        if( suspendedBackgroundJobsForKey > 0 )
                                                        {
                                                            // Decrementing first keeps the counter equal to the
                                                            // number of pauses still outstanding.
                                                            suspendedBackgroundJobsForKey--;
                                                            com.t4l.job.JobManager.background.setActive( true, true );
                                                        }
                                                    }
                                                } );
// keep track of changes to visual members so the outlines can be made invalid
        vcp.addPropertyChangeListener(
            new java.beans.PropertyChangeListener() {
                // Any property change, whatever its name, only records the time; invalidation is
                // lazy and happens in drawSelectionAndIndication by comparing this time with each
                // component's stamp.
                public void propertyChange( java.beans.PropertyChangeEvent e ) {
                    lastPropertyChange = System.currentTimeMillis();
                }
            } );
// set key in doc editor so that people can find this
        vcp.getDocumentEditor().set( NormalVCPListener.NORMAL_VCP_LISTENER_KEY,
            this );
// if an action has gone through to change the visual component control objects' outlines,
// then the last full and dotted outlines for the objects need to be removed
        vcp.getDocumentEditor().getActionManager().addActionListener( new java.awt.event.ActionListener() {
                                                                          // Eager invalidation: after the action manager
                                                                          // reports an action, the changed components lose
                                                                          // their cached outlines before the next paint.
                                                                          public void actionPerformed( java.awt.event.ActionEvent e )
                                                                          {
                                                                              // Sources that are not Actions are ignored.
                                                                              Object src = e.getSource();
                                                                              if( src instanceof com.t4l.action.Action )
                                                                              {
                                                                                  com.t4l.action.Action action = (com.t4l.action.Action)(src);
                                                                                  // Objects the action reports as changed; for most
                                                                                  // actions these are the components whose outlines
                                                                                  // must be rebuilt.
                                                                                  Object[] obj = action.getChangedObjects();
                                                                                  // Fill, grid, order, text replacement, alignment,
                                                                                  // lock, shadow and transparency actions return
                                                                                  // early, so their targets keep cached outlines.
                                                                                  if ( action instanceof com.t4l.awt.action.SetFillAction ||
                                                                                       action instanceof com.t4l.visual.action.ChangeGridAction ||
                                                                                       action instanceof com.t4l.tree.action.ChangeOrderAction ||
                                                                                       action instanceof com.t4l.visual.action.ReplaceTextAction ||
                                                                                       action instanceof com.t4l.visual.action.SetAlignmentAction ||
                                                                                       action instanceof com.t4l.awt.action.SetFillAction ||
                                                                                       action instanceof com.t4l.visual.action.SetLockAction ||
                                                                                       action instanceof com.t4l.awt.action.SetShadowAction ||
                                                                                       action instanceof com.t4l.awt.action.SetTransparencyAction )
                                                                                  {
// all changes in these actions do not affect an object's outline
                                                                                      return;
                                                                                  }
                                                                                  // For an AddAction the selection after the action is
                                                                                  // used instead, so the added components start with
                                                                                  // empty caches.
                                                                                  if( action instanceof com.t4l.action.AddAction )
                                                                                  {
// for added objects, use the selection after the action
                                                                                      obj = action.getSelectionAfterAction();
                                                                                  }
                                                                                  // Entries that are not VisualComponents are skipped.
                                                                                  for( int a = 0; a < obj.length; a++ )
                                                                                  {
                                                                                      // Clearing all three keys, including the stamp,
                                                                                      // makes the next paint rebuild both shapes and write
                                                                                      // a fresh stamp.
                                                                                      if( obj[a] instanceof VisualComponent )
                                                                                      {
                                                                                          ((VisualComponent)(obj[a]))
                                                                                              .setTransientValue( DOTTED_OUTLINE_KEY, null, true );
                                                                                          ((VisualComponent)(obj[a]))
                                                                                              .setTransientValue( FULL_OUTLINE_KEY, null, true );
                                                                                          ((VisualComponent)(obj[a]))
                                                                                              .setTransientValue( CACHED_OUTLINE_KEY, null, true );
                                                                                      }
                                                                                  }
                                                                              }
                                                                          }
                                                                      } );
    }
//////////////////////////////////////////////////////////////////////////////////
//
//  Event Handling Methods
//
//////////////////////////////////////////////////////////////////////////////////
// beginning with keyEvent methods...
    public boolean innerKeyReleased( KeyEvent e ) {
// resume background jobs
        if( !vcp.isTextBoxInEditingMode() &&
            !com.t4l.job.JobManager.background.isActive() &&
            suspendedBackgroundJobsForKey > 0 )
        {
            // Resumes jobs only when no text box is being edited, the manager is currently
            // inactive and this listener still owns a pause; while a text box is in editing mode
            // the pause stays until a later release or focus loss.
            com.t4l.job.JobManager.background.setActive( true, true );
            suspendedBackgroundJobsForKey--;
        }
        // Key events carry no location, so the point passed to each control is null.
        boolean handled = false;
        java.awt.geom.AffineTransform screenTransform = vcp.getScreenTransform();
        java.awt.geom.AffineTransform rendererTransform = vcp.getRendererTransform();
        // Once a control has claimed the event, every control at a lower index receives
        // eventWasConsumed instead of processEvent.
        for( int a = controls.length - 1; a >= 0; a-- )
        {
            if( handled == true ) {
                controls[a].eventWasConsumed( e );
            }
            else
            {
                if( controls[a].processEvent( e,
                    null,
                    this.vcp,
                    screenTransform,
                    rendererTransform,
                    false ) )
                {
                    handled = true;
                }
            }
        }
        // Key releases have no default handling here, so false means no control claimed the
        // release.
        return handled;
    }
    /**
     * Same dispatch as key release with no default handling, so the result reflects only the
     * controls.
     */
    public boolean innerKeyTyped( KeyEvent e ) {
        boolean handled = false;
        java.awt.geom.AffineTransform screenTransform = vcp.getScreenTransform();
        java.awt.geom.AffineTransform rendererTransform = vcp.getRendererTransform();
        for( int a = controls.length - 1; a >= 0; a-- )
        {
            if( handled == true ) {
                controls[a].eventWasConsumed( e );
            }
            else
            {
                if( controls[a].processEvent( e,
                    null,
                    this.vcp,
                    screenTransform,
                    rendererTransform,
                    false ) )
                {
                    handled = true;
                }
            }
        }
        return handled;
    }
    /**
     * Number of background-job pauses made by key presses and not yet undone; it rises only when a
     * press actually turns the job manager off. Example: a press while jobs run sets it to 1, a
     * repeat press finds jobs already off and leaves it at 1, and the release sets it to 0 and
     * restarts jobs.
     */
    int suspendedBackgroundJobsForKey = 0;
    /**
     * Pauses background jobs, offers the press to the controls, and if none claims it applies the
     * default keys: arrows nudge in the matching SwingConstants direction, Delete or Backspace
     * removes the selection.
     */
    public boolean innerKeyPressed( final KeyEvent e ) {
// suspend background jobs
        if( com.t4l.job.JobManager.background.isActive() )
        {
            // Only counts pauses this listener caused, so a manager turned off elsewhere is not
            // turned back on by a key release.
            suspendedBackgroundJobsForKey++;
            com.t4l.job.JobManager.background.setActive( false, true );
        }
        boolean handled = false;
        java.awt.geom.AffineTransform screenTransform = vcp.getScreenTransform();
        java.awt.geom.AffineTransform rendererTransform = vcp.getRendererTransform();
        for( int a = controls.length - 1; a >= 0; a-- )
        {
            if( handled == true ) {
                controls[a].eventWasConsumed( e );
            }
            else
            {
                if( controls[a].processEvent( e,
                    null,
                    this.vcp,
                    screenTransform,
                    rendererTransform,
                    false ) )
                {
                    handled = true;
                }
            }
        }
        // Default keys apply only when no control claimed the press.
        if( !handled )
        {
            try
            {
                // Each arrow key maps to one SwingConstants compass direction passed to vcp.nudge.
                if( e.getKeyCode() == KeyEvent.VK_UP )
                {
                    vcp.nudge( SwingConstants.NORTH );
                    handled = true;
                }
                else if( e.getKeyCode() == KeyEvent.VK_DOWN )
                {
                    vcp.nudge( SwingConstants.SOUTH );
                    handled = true;
                }
                else if( e.getKeyCode() == KeyEvent.VK_LEFT )
                {
                    vcp.nudge( SwingConstants.WEST );
                    handled = true;
                }
                else if( e.getKeyCode() == KeyEvent.VK_RIGHT )
                {
                    vcp.nudge( SwingConstants.EAST );
                    handled = true;
                }
                else if( e.getKeyCode() == KeyEvent.VK_DELETE ||
                    e.getKeyCode() == KeyEvent.VK_BACK_SPACE )
                {
                    // With an application frame the frame performs the delete; without one the
                    // selection is wrapped in a RemoveAction built from isolateSelectableTreeNodes
                    // and sent through the editor's action manager.
                    com.t4l.doc.swing.ApplicationFrame appFrame = vcp.getApplicationFrame();
                    if( appFrame != null )
                    {
                        appFrame.delete( true );
                    }
                    else
                    {
                        com.t4l.doc.DocumentEditor docEditor = vcp.getDocumentEditor();
                        Object[] obj = docEditor.getSelectionModel().getSelection();
                        com.t4l.action.RemoveAction remove = null;
                        try
                        {
                            remove = new com.t4l.action.RemoveAction( docEditor,
                                com.t4l.tree.SelectableTreeNode
                                    .isolateSelectableTreeNodes( obj ) );
                            docEditor.getActionManager().perform( remove );
                        }
                        catch( com.t4l.action.LockedException be )
                        {
// ignored
                        }
                    }
                    // The key counts as handled even when a LockedException left the selection in
                    // place.
                    handled = true;
                }
            }
            catch( IllegalArgumentException iae )
            {
                // An IllegalArgumentException from nudging or deleting is reported through
                // ErrorManager.printOnce, and the extra notice is printed only when printOnce
                // returns true.
                if( com.t4l.error.ErrorManager.printOnce( iae ) )
                    System.err.println(
                        "The above exception was ignored when the user pressed a key." );
            }
            // Every control is told the press was consumed whenever no control claimed it,
            // including keys that matched no default action.
            for( int a = controls.length - 1; a >= 0; a-- ) {
                controls[a].eventWasConsumed( e );
            }
        }
        return handled;
    }
    /**
     * The AWT callbacks discard the boolean from the inner methods.
     */
    public void keyPressed( KeyEvent e ) {
        this.innerKeyPressed( e );
    }
    public void keyReleased ( KeyEvent e ) {
        this.innerKeyReleased( e );
    }
    public void keyTyped ( KeyEvent e ) {
        this.innerKeyTyped( e );
    }
    public void mouseClicked( MouseEvent e ) {
        this.innerMouseClicked( e );
    }
    /**
     * Clicks have no behaviour of their own; selection happens on press and moving happens on drag
     * and release.
     */
    protected boolean innerMouseClicked( MouseEvent e ) {
        return false;
    }
    public void mouseEntered( MouseEvent e ) {
        this.innerMouseEntered( e );
    }
    public void mouseExited( MouseEvent e ) {
        this.innerMouseExited( e );
    }
    public void mousePressed( MouseEvent e ) {
        this.innerMousePressed( e );
    }
    public void mouseReleased( MouseEvent e ) {
        this.innerMouseReleased( e );
    }
    public void mouseDragged( MouseEvent e ) {
        this.innerMouseDragged( e );
    }
    public void mouseMoved( MouseEvent e ) {
        this.innerMouseMoved( e );
    }
    /**
     * Entering the panel is handled like a move, except during a selection drag so indication
     * stays unchanged while dragging.
     */
    public boolean innerMouseEntered( MouseEvent e ) {
        if( draggingSelection == false )
        {
            return this.innerMouseMoved( e );
        }
        return false;
    }
    public boolean innerMouseMoved( MouseEvent e ) {
        // An already consumed event gets no dispatch, cursor update or indication.
        if( e.isConsumed() )
        {
            return false;
        }
        boolean handled = false;
        // Controls receive the point in abstract canvas coordinates, converted once here.
        java.awt.geom.Point2D p =
            vcp.transformToAbstract( e.getPoint() );
        Cursor cursor = null;
        java.awt.geom.AffineTransform screenTransform = vcp.getScreenTransform();
        java.awt.geom.AffineTransform rendererTransform = vcp.getRendererTransform();
        for( int a = controls.length - 1; a >= 0; a-- )
        {
            if( handled == true ) {
                controls[a].eventWasConsumed( e );
            }
            else
            {
                if( controls[a].processEvent( e,
                    p,
                    this.vcp,
                    screenTransform,
                    rendererTransform,
                    false ) )
                {
                    // Only the control that claims the move chooses the cursor.
                    cursor = controls[a].getCursor( e, p );
                    handled = true;
                }
            }
        }
        // With no claiming control, or a control returning a null cursor, the cursor falls back to
        // the cursorTable entry for NO_MODE.
        if( cursor == null )
        {
            vcp.setContentCursor( (Cursor)this.vcp.cursorTable.get( new Integer(
                VisualCanvasPanel.NO_MODE ) ) );
        }
        else
        {
            vcp.setContentCursor( cursor );
        }
        // Hover indication runs only when no control claimed the move.
        if( !handled )
        {
            indicateComponent( e );
        }
        return handled;
    }
    /**
     * True from the first unhandled drag until cleanUpDragImage runs; while it is true paint hides
     * the dragged members and draws the drag image, and drawSelectionAndIndication draws no
     * outlines.
     */
    private boolean draggingSelection = false;
    public boolean isDraggingSelection() {
        return draggingSelection;
    }
    /**
     * Resets the whole drag state and returns the drag image through ImageUtilities.checkinImage;
     * being a Runnable lets translate attach it as an action hook so cleanup follows the translate
     * action.
     */
    Runnable cleanUpDragImage = new Runnable()
                                {
                                    public void run()
                                    {
                                        draggingSelection = false;
                                        draggedRectangle = null;
                                        com.t4l.image.ImageUtilities.checkinImage( draggedImage );
                                        draggedImage = null;
                                    }
                                };
    /**
     * True while a marquee selection is in progress; selectionRect then spans clickLoc to the
     * current mouse point in abstract coordinates.
     */
    boolean makingSelection = false;
    java.awt.geom.Rectangle2D selectionRect =
        new java.awt.geom.Rectangle2D.Float();
    /**
     * Computed once when the class loads: true when the os.name property contains windows in any
     * letter case.
     */
    public static boolean usingWindows = System.getProperty( "os.name" ).toLowerCase()
        .indexOf( "windows" ) != -1;
    /**
     * Outlines only direct children of the canvas; a selected component gets an opaque outline, an
     * indicated unselected one a translucent outline, and nothing is drawn during a selection
     * drag.
     */
    public void drawSelectionAndIndication( java.awt.Graphics2D g,
        VisualCanvasPanel vcp,
        java.awt.geom.AffineTransform screenTransform,
        java.awt.geom.AffineTransform abstractTransform )
    {
        VisualCanvas vc = vcp.getCanvas();
        for( int a = 0; a < vc.getRealChildCount(); a++ )
        {
            VisualMember c = (VisualMember)( vc.getChildAt( a ) );
            // A component also needs to be visible and accepted by vcp.isDrawingOutline before any
            // outline is drawn.
            boolean drawOutline = !draggingSelection &&
                ( c.isSelected() || c.isIndicated() ) &&
                c.isVisible() &&
                vcp.isDrawingOutline( c );
            if( drawOutline )
            {
                try
                {
                    if( c.isSelected() )
                    {
                        // The outline is mapped by abstractTransform and then by the inverse of
                        // screenTransform, so drawing it under screenTransform places it where
                        // abstractTransform would while stroke widths are measured in
                        // screenTransform space and do not scale with abstractTransform.
                        g.setTransform( screenTransform );
// now paint outlines
                        g.setColor( java.awt.Color.white );
                        // Thin path: the shape is rebuilt on every paint and drawn twice, solid
                        // white then dashed black; antialiasing is turned off around the drawing
                        // and set on afterwards.
                        if( usingThinLines )
                        {
                            java.awt.Shape s = c.getOutline();
                            s = screenTransform.createInverse()
                                .createTransformedShape( abstractTransform.createTransformedShape( s ) );
                            Stroke oldStroke = g.getStroke();
                            g.setRenderingHint( java.awt.RenderingHints.KEY_ANTIALIASING,
                                java.awt.RenderingHints.VALUE_ANTIALIAS_OFF );
                            g.setStroke( thinFullStroke );
                            g.draw( s );
                            g.setColor( java.awt.Color.black );
                            g.setStroke( thinDottedStroke );
                            g.draw( s );
                            g.setStroke( oldStroke );
                            g.setRenderingHint( java.awt.RenderingHints.KEY_ANTIALIASING,
                                java.awt.RenderingHints.VALUE_ANTIALIAS_ON );
                        }
                        else
                        {
                            // Cached path: s stays null until an outline is computed, so the
                            // dashed shape can reuse an outline built for the solid one in the
                            // same pass.
                            java.awt.Shape s = null;
// make sure cached shapes are valid
                            Long lastCachedDots = (Long)
                                c.getTransientValue( CACHED_OUTLINE_KEY );
                            // Example: shapes stamped at 1000 ms and a property change at 1500 ms
                            // give 1000 < 1500, so both shapes are cleared and the stamp becomes
                            // the current time; a stamp cleared by the action listener is null and
                            // takes the same branch.
                            if( lastCachedDots == null ||
                                lastCachedDots.longValue() < this.lastPropertyChange )
                            {
// last cached shapes were invalid
                                c.setTransientValue( FULL_OUTLINE_KEY, null, true );
                                c.setTransientValue( DOTTED_OUTLINE_KEY, null, true );
                                c.setTransientValue( CACHED_OUTLINE_KEY,
                                    new Long( System.currentTimeMillis() ), true );
                            }
// get cached fill shape
                            java.awt.Shape fullOutline =
                                (java.awt.Shape) c.getTransientValue( FULL_OUTLINE_KEY );
                            // A missing solid shape is rebuilt from the current outline and both
                            // transforms and stored for later paints.
                            if( fullOutline == null )
                            {
                                s = c.getOutline();
                                s = screenTransform.createInverse()
                                    .createTransformedShape( abstractTransform.createTransformedShape( s ) );
                                // The stroked area of the two-unit stroke is filled with white as
                                // the base of the outline.
                                fullOutline = fullStroke.createStrokedShape( s );
                                c.setTransientValue( FULL_OUTLINE_KEY, fullOutline, true );
                            }
// draw fill shape
                            g.fill( fullOutline );
// set color for next operation
                            g.setColor( java.awt.Color.black );
// get cached stroke shape
                            java.awt.Shape dottedOutline =
                                (java.awt.Shape) c.getTransientValue( DOTTED_OUTLINE_KEY );
                            // The dashed area is built the same way, reusing s if the solid shape
                            // was rebuilt in this pass.
                            if( dottedOutline == null )
                            {
                                if( s ==
                                    null )
                                {
                                    s = c.getOutline();
                                    s = screenTransform.createInverse()
                                        .createTransformedShape( abstractTransform.createTransformedShape( s ) );
                                }
                                // Filling the dashed area in black over the white base gives the
                                // alternating outline.
                                dottedOutline = dottedStroke.createStrokedShape( s );
                                c.setTransientValue( DOTTED_OUTLINE_KEY, dottedOutline, true );
                            }
// draw stroke shape
                            g.fill( dottedOutline );
// transform
                            g.setTransform( abstractTransform );
                        }
                    }
                    else if( c.isIndicated() )
                    {
                        // Mirrors the selected branch with translucent colours; both branches
                        // share the same cache keys, since the cached shapes hold geometry only
                        // and no colour.
                        g.setTransform( screenTransform );
// now paint outlines
                        g.setColor( translucentWhite );
                        // Unlike the selected branch, the stroke is restored after antialiasing is
                        // set on; the end state is the same.
                        if( usingThinLines )
                        {
                            java.awt.Shape s = c.getOutline();
                            s = screenTransform.createInverse()
                                .createTransformedShape( abstractTransform.createTransformedShape( s ) );
                            Stroke oldStroke = g.getStroke();
                            g.setRenderingHint( java.awt.RenderingHints.KEY_ANTIALIASING,
                                java.awt.RenderingHints.VALUE_ANTIALIAS_OFF );
                            g.setStroke( thinFullStroke );
                            g.draw( s );
                            g.setColor( translucentBlack );
                            g.setStroke( thinDottedStroke );
                            g.draw( s );
                            g.setRenderingHint( java.awt.RenderingHints.KEY_ANTIALIASING,
                                java.awt.RenderingHints.VALUE_ANTIALIAS_ON );
                            g.setStroke( oldStroke );
                        }
                        else
                        {
                            // Same staleness check and lazy rebuild as the selected branch.
                            java.awt.Shape s = null;
// make sure cached shapes are valid
                            Long lastCachedDots = (Long)
                                c.getTransientValue( CACHED_OUTLINE_KEY );
                            if( lastCachedDots == null ||
                                lastCachedDots.longValue() < this.lastPropertyChange )
                            {
// last cached shapes were invalid
                                c.setTransientValue( FULL_OUTLINE_KEY, null, true );
                                c.setTransientValue( DOTTED_OUTLINE_KEY, null, true );
                                c.setTransientValue( CACHED_OUTLINE_KEY,
                                    new Long( System.currentTimeMillis() ), true );
                            }
// get cached outline
                            java.awt.Shape fullOutline =
                                (java.awt.Shape) c.getTransientValue( FULL_OUTLINE_KEY );
                            if( fullOutline == null )
                            {
                                s = c.getOutline();
                                s = screenTransform.createInverse()
                                    .createTransformedShape( abstractTransform.createTransformedShape( s ) );
                                fullOutline = fullStroke.createStrokedShape( s );
                                c.setTransientValue( FULL_OUTLINE_KEY, fullOutline, true );
                            }
// draw outline
                            g.fill( fullOutline );
// set color for next operation
                            g.setColor( translucentBlack );
// get cached outline
                            java.awt.Shape dottedOutline =
                                (java.awt.Shape) c.getTransientValue( DOTTED_OUTLINE_KEY );
                            // The dashed shape reuses an outline computed for the solid shape in
                            // this pass, if any.
                            if( dottedOutline == null )
                            {
                                if( s == null )
                                {
                                    s = c.getOutline();
                                    s = screenTransform.createInverse()
                                        .createTransformedShape( abstractTransform.createTransformedShape( s ) );
                                }
                                dottedOutline = dottedStroke.createStrokedShape( s );
                                c.setTransientValue( DOTTED_OUTLINE_KEY, dottedOutline, true );
                            }
// draw outline
                            g.fill( dottedOutline );
// transform
                            g.setTransform( abstractTransform );
                        }
                    }
                }
                catch( java.awt.geom.NoninvertibleTransformException ntfe )
                {
                    // A screenTransform that cannot be inverted skips only this component's
                    // outline; the loop moves on to the next child.
                    ntfe.printStackTrace();
                }
            }
        }
    }
    /**
     * Scratch objects for the marquee; startPoint and endPoint are replaced by the points
     * transformToScreen returns.
     */
    java.awt.geom.Point2D startPoint = new java.awt.geom.Point2D.Float();
    java.awt.geom.Point2D endPoint = new java.awt.geom.Point2D.Float();
    /**
     * Marquee bounds in screen coordinates, reused on every paint.
     */
    java.awt.Rectangle selectionBounds = new java.awt.Rectangle();
    /**
     * Members captured when a drag image is built, in canvas order with soft links; paint skips
     * them during a drag and innerMouseReleased clears the list.
     */
    private Vector translatedObjects = new Vector();
    /**
     * Called with a null component for the overlay pass and with each component otherwise; it lets
     * the first control whose paint returns true paint the component, skips dragged members, and
     * recurses into children that do not paint their own. Always returns true.
     */
    public boolean paint( Graphics2D g,
        VisualComponent c,
        VisualCanvasPanel vcp,
        java.awt.geom.AffineTransform screenTransform,
        java.awt.geom.AffineTransform abstractTransform ) {
        // Looks up the transform controls stored under visualTransformControls; in its active
        // image mode overlays are still drawn during a drag and the drag image is not drawn.
        VisualTransformControls vtc = (VisualTransformControls)(vcp.getDocumentEditor().get( "visualTransformControls", null ));
        // Overlay pass: controls paint in forward order, then selection outlines, the marquee, the
        // drag image and the guides.
        if( c == null ) {
            if( draggingSelection ==
                false || ( vtc.isImageMode() && vtc.isActive() ) )
            {
                for( int b = 0; b < controls.length; b++ )
                {
                    controls[b].paint( g, null, vcp, screenTransform, abstractTransform );
                }
                this.drawSelectionAndIndication( g, vcp, screenTransform, abstractTransform );
            }
            // The marquee corners go to screen space, the box is filled with selectionShadow, then
            // moved one pixel up and left and drawn with selectionHighlight, giving an offset
            // edge.
            if( makingSelection ) {
                g.setTransform( screenTransform );
                this.startPoint.setLocation( selectionRect.getX(), selectionRect.getY() );
                this.endPoint.setLocation( selectionRect.getX() + selectionRect.getWidth(),
                    selectionRect.getY() + selectionRect.getHeight() );
                this.startPoint = vcp.transformToScreen( this.startPoint );
                this.endPoint = vcp.transformToScreen( this.endPoint );
                selectionBounds.setFrameFromDiagonal( this.startPoint, this.endPoint );
                g.setColor( vcp.selectionShadow );
                g.fill( selectionBounds );
                selectionBounds.x--;
                selectionBounds.y--;
                g.setColor( vcp.selectionHighlight );
                g.draw( this.selectionBounds );
            }
            // The drag image is drawn in abstract space and only when its rectangle has positive
            // width and height, so the zero-size rectangle used for an empty selection never shows
            // an image.
            g.setTransform( abstractTransform );
            if( draggedImage != null && draggedRectangle != null &&
                draggedRectangle.getWidth() > 0 && draggedRectangle.getHeight() > 0 )
            {
                if( vtc.isImageMode() && vtc.isActive() ) {
//do nothing
                }
                else {
                    Composite oldComposite = g.getComposite();
                    // The clip to the canvas bounds keeps the drag image inside the canvas when
                    // the panel clips.
                    if( vcp.isClippingCanvas() )
                    {
                        g.clip( vcp.getCanvas().getBounds() );
                    }
                    // vcp.dragAlpha sets the drag image's opacity, and the previous composite is
                    // restored right after drawing.
                    g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, vcp.dragAlpha ) );
                    VisualComponent.drawImage( g, draggedImage, draggedRectangle, null );
                    g.setComposite( oldComposite );
                }
            }
            // Guides are painted last in the overlay pass, above the drag image.
            vcp.paintGuides( g, screenTransform, abstractTransform );
            return true;
        }
        // Outside a drag, the first control in forward order whose paint returns true paints c
        // instead of the default path.
        if( draggingSelection == false || ( vtc.isImageMode() && vtc.isActive() ) ) {
            for( int a = 0; a < controls.length; a++ )
            {
                if( controls[a].paint( g, c, vcp, screenTransform, abstractTransform ) )
                {
                    return true;
                }
            }
        }
        else {
            // During a drag, unlocked non-canvas members that are selected or being translated are
            // skipped, since the drag image stands in for them; the canvas and locked members are
            // still painted.
            if( !c.isLocked() && !( c instanceof VisualCanvas ) &&
                ( c.isSelected() || translatedObjects.contains( c ) ) )
            {
                return true;
            }
        }
        // Canvas, scroll pane, group and any member with a non-empty image filter paint their own
        // children; other components have their children painted by the recursion below so
        // controls and drag hiding apply to each child.
        boolean paintChildrenNow = false;
        if( c instanceof VisualCanvas ) {
            paintChildrenNow = true;
        }
        if( c instanceof VisualScrollPane ) {
            paintChildrenNow = true;
        }
        if( c instanceof VisualGroup ) {
            paintChildrenNow = true;
        }
        if( c instanceof VisualMember && !paintChildrenNow ) {
            VisualMember m = (VisualMember)c;
            Object[] f = m.getImageFilter();
            if( f != null && f.length > 0 ) {
                paintChildrenNow = true;
            }
        }
        // The canvas paints itself, then its border unless vcp draws the border on top elsewhere.
        if( c instanceof VisualCanvas ) {
            ((VisualCanvas)(c)).paint( g, false, false );
            g.setTransform( abstractTransform );
            if( !vcp.isDrawingBorderOnTop() )
            {
                vcp.paintCanvasBorder( g, (VisualCanvas)(c), screenTransform, abstractTransform );
            }
        }
        else
        {
            // lastClip records the clip so it can be restored after painting this component.
            Shape lastClip = null;
            if( vcp.isClippingCanvas() )
            {
                lastClip = g.getClip();
                g.clip( vcp.getCanvas().getBounds() );
            }
            // to painting members in their true rectangles
            java.awt.geom.AffineTransform oldTransform = g.getTransform();
            // Builds the ancestors' transforms with preConcatenate, innermost parent first, then
            // the current transform. Example: member in group P1 inside group P2 gives old × P2 ×
            // P1, so points are mapped by P1, then P2, then the panel transform; the member's own
            // transform is not added here.
            if( c instanceof VisualMember ) {
                java.awt.geom.AffineTransform newTransform = new java.awt.geom.AffineTransform();
                VisualMember m = (VisualMember)c;
                while( m.getParent() instanceof VisualMember ) {
                    m = (VisualMember)m.getParent();
                    newTransform.preConcatenate( m.getTransform() );
                }
                newTransform.preConcatenate( oldTransform );
                g.setTransform( newTransform );
            }
            c.uncache();
            c.paint( g, false, paintChildrenNow );
            // Restoring transform and clip keeps siblings unaffected by this component's nesting.
            g.setTransform( oldTransform );
            if( vcp.isClippingCanvas() )
            {
                g.setClip( lastClip );
            }
        }
        // Children of components that do not paint their own go back through this method one by
        // one.
        if( paintChildrenNow == false ) {
            for( int a = 0; a < c.getRealChildCount(); a++ ) {
                VisualMember m = (VisualMember)(c.getChildAt( a ));
                this.paint( g, m, vcp, screenTransform, abstractTransform );
            }
        }
        // paint always leaves g with abstractTransform, which the overlay pass and callers rely
        // on.
        g.setTransform( abstractTransform );
        return true;
    }
    /**
     * Returning false makes innerMouseDragged keep part of the dragged bounds inside the content
     * panel; an override returning true removes that limit.
     */
    public boolean isDraggingOffscreenEnabled() {
        return false;
    }
    /**
     * For a given translateEventKey these record the cumulative offset already applied, so
     * repeated translate calls for the same press apply only the difference.
     */
    private Object lastTranslateEventKey = null;
    private double totalDX = 0, totalDY = 0;
    /**
     * Turns a finished drag into an action. If vcp.translate reports it handled the move, the drag
     * state is cleaned and true is returned; otherwise the filtered selection plus soft links are
     * moved by an action and false is returned.
     */
    protected boolean translate( double dx, double dy, boolean cleanUp ) {
        boolean b = vcp.translate( dx, dy, translateEventKey );
        if( b ) {
            this.cleanUpDragImage.run();
            return true;
        }
        // Without a drag image no drag was started, so nothing is moved.
        if( draggedImage != null )
        {
            com.t4l.doc.DocumentEditor docEditor = vcp.getDocumentEditor();
            Object[] obj = docEditor.getSelectionModel().getSelection();
            obj = filterForTranslation( obj );
            // A selection holding only the canvas or locked members has nothing to move.
            if( obj.length <= 0 )
            {
                if( cleanUp )
                {
                    this.cleanUpDragImage.run();
                }
                return true;
            }
            try
            {
                VisualCanvas canvas = vcp.getCanvas();
                double newDX = dx;
                double newDY = dy;
// if repeat drag, then the dx dy needs to be adjusted according to last drag
                if( translateEventKey != null )
                {
                    // Repeat call with the same key: the cumulative offset becomes an increment.
                    // Example: dx 10 then dx 15 for one key gives 10 and then 5; a new key starts
                    // over with the full dx.
                    if( lastTranslateEventKey != null &&
                        lastTranslateEventKey.equals( translateEventKey ) )
                    {
                        newDX = dx - totalDX;
                        newDY = dy - totalDY;
                        totalDX = dx;
                        totalDY = dy;
                    }
                    else
                    {
                        totalDX = dx;
                        totalDY = dy;
                    }
                    lastTranslateEventKey = translateEventKey;
                }
                else
                {
                    // A null key clears the tracking so the next keyed call starts fresh.
                    lastTranslateEventKey = null;
                    totalDX = 0;
                    totalDY = 0;
                }
                Action translateAction = null;
                // Soft-linked objects move along with the selection, while the selection
                // afterwards is the filtered original selection only.
                Object[] linkedObjects = getLinkedObjects( obj );
                // A canvas that constrains its children gets a ConstrainedTranslateAction;
                // otherwise a plain TranslateAction.
                if( canvas.isConstrainingChildren() )
                {
                    translateAction =
                        new com.t4l.visual.action.ConstrainedTranslateAction( docEditor,
                        linkedObjects,
                        newDX,
                        newDY,
                        translateEventKey );
                }
                else
                {
                    translateAction =
                        new TranslateAction( docEditor,
                        linkedObjects,
                        newDX,
                        newDY,
                        translateEventKey );
                }
                // Restores the filtered selection when the action completes.
                translateAction.setSelectionAfterAction( obj );
                // With cleanUp the drag image is released by a hook on the action instead of
                // immediately.
                if( cleanUp )
                {
// add doAction hook
                    translateAction.addActionHook( this.cleanUpDragImage );
                }
                // After an alt-click clone the action runs directly with doAction instead of
                // through the action manager, the transform handles are recalculated and the moved
                // members' outline caches are cleared here.
                if( clickWasClone )
                {
                    try
                    {
                        translateAction.doAction();
                        // The handle control is found once and kept; the loop does not stop early,
                        // so the last VisualTransformControls in the array is the one kept.
                        if( transformControls == null )
                        {
                            for( int a = 0; a < controls.length; a++ )
                            {
                                if( controls[a] instanceof VisualTransformControls )
                                {
                                    transformControls = (VisualTransformControls)(controls[a]);
                                }
                            }
                        }
                        if( transformControls != null )
                        {
                            transformControls.calculateHandleShapes( true );
                        }
                        for( int a = 0; a < obj.length; a++ )
                        {
                            if( obj[a] instanceof VisualMember )
                            {
                                ((VisualMember)(obj[a]))
                                    .setTransientValue( DOTTED_OUTLINE_KEY, null, true );
                                ((VisualMember)(obj[a]))
                                    .setTransientValue( CACHED_OUTLINE_KEY, null, true );
                                ((VisualMember)(obj[a]))
                                    .setTransientValue( FULL_OUTLINE_KEY, null, true );
                            }
                        }
                    }
                    catch( Exception e2 )
                    {
                        // Any exception from the direct run is printed and the release carries on.
                        e2.printStackTrace();
                    }
                }
                else
                {
                    // A LockedException from perform is swallowed by the outer catch, leaving the
                    // objects in place.
                    docEditor.getActionManager().perform( translateAction );
                }
            }
            catch( com.t4l.action.LockedException be )
            {
// ignored
            }
        }
        // False tells innerMouseReleased to run its own cleanup and dispatch.
        return false;
    }
    /**
     * Returns each object followed by its soft links, keeping only the first occurrence by
     * Vector.contains. Example: [A, B] where A links to C and B gives [A, C, B]; links of links
     * are not followed.
     */
    public static Object[] getLinkedObjects( Object[] obj )
    {
        Vector v = new Vector();
        for( int a = 0; a < obj.length; a++ )
        {
            if( !v.contains( obj[a] ) )
            {
                v.add( obj[a] );
            }
            if( obj[a] instanceof VisualMember )
            {
                Object[] m = ((VisualMember)(obj[a])).getSoftLinks();
                for( int b = 0; b < m.length; b++ )
                {
                    if( !v.contains( m[b] ) )
                    {
                        v.add( m[b] );
                    }
                }
            }
        }
        return v.toArray();
    }
    /**
     * Reset to false on every press and set true only by an alt-click duplicate, which makes the
     * later translate run its action directly.
     */
    boolean clickWasClone = true;
    /**
     * Found lazily by translate and kept for later clone drags.
     */
    VisualTransformControls transformControls = null;
    /**
     * Clears clickLoc even for consumed events, ends any marquee, commits or cancels a drag, then
     * dispatches to the controls and updates cursor and indication.
     */
    public boolean innerMouseReleased( MouseEvent e ) {
        this.clickLoc = null;
        if( e.isConsumed() )
        {
            return false;
        }
        // Enlarges the marquee's screen rectangle to cover its outline. Example: (10,10,20,20)
        // becomes (8,8,27,27), 2 pixels extra on the top and left and 5 on the bottom and right.
        if( makingSelection )
        {
            makingSelection = false;
            Rectangle r2 = com.t4l.awt.MiscAWT.round
                ( vcp.transformToScreen( selectionRect ), true );
            r2.width += 7;
            r2.height += 7;
            r2.x -= 2;
            r2.y -= 2;
            vcp.repaint( r2 );
        }
        VisualTransformControls vtc =
            (VisualTransformControls)(vcp.getDocumentEditor().get( "visualTransformControls", null ));
        boolean b = false;
        // In active image mode the transform controls already moved things during the drag, so
        // only their running offsets are reset.
        if( vtc != null && vtc.isImageMode() && vtc.isActive() ) {
            lastDX = 0;
            lastDY = 0;
        }
        else if( draggedRectangle != null && originalDraggedRectangle != null ) {
            // The move is the offset of the dragged rectangle from where it started, in abstract
            // units.
            b = translate( this.draggedRectangle.getX() -
                originalDraggedRectangle.getX(), this.draggedRectangle.getY() -
                originalDraggedRectangle.getY(), true );
        }
        // True means vcp.translate took the move and the drag state was already cleaned.
        if( b== true ) {
            return true;
        }
        // Drag state is reset here in every other case, before the controls see the release.
        this.cleanUpDragImage.run();
        translatedObjects.clear();
        java.awt.geom.AffineTransform screenTransform = vcp.getScreenTransform();
        java.awt.geom.AffineTransform rendererTransform = vcp.getRendererTransform();
        java.awt.geom.Point2D p =
            vcp.transformToAbstract( e.getPoint() );
        boolean handled = false;
        Cursor cursor = null;
        // Same reverse-order dispatch as the other events, with the point in abstract coordinates.
        for( int a = controls.length - 1; a >= 0; a-- )
        {
            if( handled == true ) {
                controls[a].eventWasConsumed( e );
            }
            else
            {
                if( controls[a].processEvent( e,
                    p,
                    this.vcp,
                    screenTransform,
                    rendererTransform,
                    false ) )
                {
                    cursor = controls[a].getCursor( e, p );
                    handled = true;
                }
            }
        }
        if( cursor == null )
        {
            vcp.setContentCursor( (Cursor)this.vcp.cursorTable.get( new Integer(
                VisualCanvasPanel.NO_MODE ) ) );
        }
        else
        {
            vcp.setContentCursor( cursor );
        }
        // Indication is refreshed after every release that reaches this point, whether or not a
        // control claimed it.
        indicateComponent( e );
        return handled;
    }
    /**
     * Handles marquee updates first, then offers the drag to the controls, and otherwise drags the
     * selection as an image, limiting and snapping the offset from the press point.
     */
    public void innerMouseDragged( MouseEvent e ) {
        if( e.isConsumed() )
        {
            return;
        }
        java.awt.geom.Point2D mouseLoc =
            vcp.transformToAbstract( e.getPoint() );
        // The area around the old marquee is repainted before the rectangle changes and the new
        // area afterwards, so shrinking and growing both redraw correctly.
        if( makingSelection ) {
            Rectangle r2 = com.t4l.awt.MiscAWT.round
                ( vcp.transformToScreen( selectionRect ), true );
            r2.width += 7;
            r2.height += 7;
            r2.x -= 2;
            r2.y -= 2;
            vcp.getContentPanel().repaint( r2 );
            selectionRect.setFrameFromDiagonal( mouseLoc, this.clickLoc );
            VisualCanvas canvas = vcp.getCanvas();
            if( canvas == null ) {
                return;
            }
            com.t4l.doc.DocumentEditor docEditor;
            Repaintable repaintable;
            // One slot more than the child count leaves room for the canvas itself.
            Object[] temp = new Object[canvas.getRealChildCount() + 1];
            int ctr = 0;
            for( int a = 0; a < canvas.getRealChildCount(); a++ )
            {
                VisualMember m = (VisualMember)canvas.getChildAt( a );
                // Only selectable top-level children touching the marquee are collected, and the
                // result replaces the selection on every drag step.
                if( vcp.isVisualComponentSelectable( m ) &&
                    m.intersects( selectionRect ) )
                {
                    temp[ctr++] = m;
                }
            }
            // The canvas joins the selection when the panel treats it as an object, it is
            // selectable and its outline meets the marquee.
            if( vcp.isTreatingCanvasAsObject() &&
                vcp.isVisualComponentSelectable( canvas ) &&
                canvas.getOutline().intersects( this.selectionRect.getX(),
                this.selectionRect.getY(),
                this.selectionRect.getWidth(),
                this.selectionRect.getHeight() ) )
            {
                temp[ctr++] = canvas;
            }
            Object[] newArray = new Object[ctr];
            System.arraycopy( temp, 0, newArray, 0, ctr );
            docEditor = vcp.getDocumentEditor();
            docEditor.getSelectionModel().setSelection( newArray );
            repaintable = vcp.getRepaintable();
            repaintable.repaint( newArray );
            // The new marquee area gets an even 3-pixel margin on every side.
            r2 = com.t4l.awt.MiscAWT.round
                ( vcp.transformToScreen( selectionRect ), true );
            r2.width += 6;
            r2.height += 6;
            r2.x -= 3;
            r2.y -= 3;
            vcp.getContentPanel().repaint( r2 );
            return;
        }
        boolean handled = false;
        java.awt.geom.AffineTransform rendererTransform = vcp.getRendererTransform();
        java.awt.geom.AffineTransform screenTransform = vcp.getScreenTransform();
        int relevantControl = -1;
        Cursor cursor = null;
        for( int a = controls.length - 1; a >= 0; a-- )
        {
            if( handled == true ) {
                controls[a].eventWasConsumed( e );
            }
            else
            {
                if( controls[a].processEvent( e,
                    mouseLoc,
                    this.vcp,
                    screenTransform,
                    rendererTransform,
                    false ) )
                {
                    // Remembers the claiming control so that afterwards every other control, above
                    // and below it, is told the drag was consumed.
                    relevantControl = a;
                    cursor = controls[a].getCursor( e, mouseLoc );
                    handled = true;
                }
            }
        }
        if( relevantControl !=
            -1 )
        {
            // Controls below the claiming one were already told in the first loop and are told
            // again here.
            for( int a = controls.length - 1; a >= 0; a-- )
            {
                if( a != relevantControl )
                {
                    controls[a].eventWasConsumed( e );
                }
            }
        }
        // Default dragging runs only when no control claimed the drag.
        if( !handled )
        {
            VisualTransformControls vtc = (VisualTransformControls)(
                vcp.getDocumentEditor().get( "visualTransformControls", null ) );
            Object[] obj = null;
            boolean repaintObjects = false;
            // The image and starting rectangle are built on the first unhandled drag after a press
            // and reused until cleanup.
            if( draggedImage == null )
            {
                DocumentEditor docEditor = vcp.getDocumentEditor();
                // In active image mode no drag image is made, because the transform controls move
                // the content themselves.
                boolean makeImage = vtc == null || !( vtc.isImageMode() && vtc.isActive() );
                obj = docEditor.getSelectionModel().getSelection();
                obj = this.filterForTranslation( obj );
                // An empty filtered selection gets a 1x1 placeholder image and a zero-size
                // rectangle, so later steps run but nothing is drawn or moved.
                if( obj.length == 0 ) {
                    if( makeImage ) {
                        draggedImage = new java.awt.image.BufferedImage( 1, 1,
                            java.awt.image.BufferedImage.TYPE_INT_ARGB );
                    }
                    originalDraggedRectangle = new java.awt.geom.Rectangle2D.Float( 0, 0, 0, 0 );
                }
                else
                {
                    // Members are ordered by canvas.sortChildren before being painted into the
                    // drag image and recorded as translated.
                    obj = vcp.getCanvas().sortChildren( getLinkedObjects( obj ) );
                    translatedObjects.clear();
                    for( int a = 0; a < obj.length; a++ )
                    {
                        translatedObjects.add( obj[a] );
                    }
                    if( makeImage )
                    {
                        draggedImage = com.t4l.awt.MiscAWT.paint
                            ( obj, null, true, vcp.isIgnoringVisibility(), true );
                    }
                    // Rounded bounds of everything dragged; every later drag step offsets this
                    // rectangle from the press point.
                    originalDraggedRectangle = com.t4l.awt.MiscAWT.round
                        ( com.t4l.awt.MiscAWT.getBounds( obj ), true );
                    repaintObjects = true;
                }
            }
            // Without a recorded press point the current point is used, giving a zero offset on
            // this step.
            if( clickLoc == null )
            {
                clickLoc = mouseLoc;
            }
            double dx = mouseLoc.getX() - clickLoc.getX();
            double dy = mouseLoc.getY() - clickLoc.getY();
            // Keeps at least 20% of the dragged bounds inside the content panel horizontally and
            // vertically. Example: a 100-pixel wide screen rectangle gives leftMin 20, and in an
            // 800-pixel panel rightMax is 780.
            if( !isDraggingOffscreenEnabled() )
            {
                java.awt.geom.Rectangle2D oldRect =
                    (java.awt.geom.Rectangle2D)( originalDraggedRectangle.clone() );
                java.awt.geom.Rectangle2D newRect =
                    new java.awt.geom.Rectangle2D.Double( oldRect.getX() + dx,
                    oldRect.getY() + dy,
                    oldRect.getWidth(),
                    oldRect.getHeight() );
                newRect = vcp.transformToScreen( newRect );
                oldRect = vcp.transformToScreen( oldRect );
// adjust relative to component size
// constrain x using minimum visual constraint
                double leftMin = ( 0.2 * newRect.getWidth() );
                double rightMax = vcp.getContentPanel().getWidth() - leftMin;
                // Right edge too far left: the screen offset that puts the old right edge at
                // leftMin is turned into abstract units by transforming a rectangle of that width,
                // then its sign is restored. Example: old right edge 50 gives -30 pixels.
                if( newRect.getX() +
                    newRect.getWidth() <
                    leftMin )
                {
                    double acceptableDX = leftMin -
                        ( oldRect.getX() + oldRect.getWidth() );
                    java.awt.geom.Rectangle2D t = new java.awt.geom.Rectangle2D.Double( 0, 0, Math.abs( acceptableDX ), 10 );
                    t = vcp.transformToAbstract( t );
                    if( acceptableDX < 0 )
                    {
                        dx = -t.getWidth();
                    }
                    else
                    {
                        dx = t.getWidth();
                    }
                }
                else if( newRect.getX() > rightMax )
                {
                    double acceptableDX = rightMax - oldRect.getX();
                    java.awt.geom.Rectangle2D t = new java.awt.geom.Rectangle2D.Double( 0, 0, Math.abs( acceptableDX ), 10 );
                    t = vcp.transformToAbstract( t );
                    if( acceptableDX < 0 )
                    {
                        dx = -t.getWidth();
                    }
                    else
                    {
                        dx = t.getWidth();
                    }
                }
// constrain y using minimum visual constraint
                double topMin = ( 0.2 * newRect.getHeight() );
                // The vertical limit uses the same rule with 20% of the height against the panel
                // height.
                double bottomMax = vcp.getContentPanel().getHeight() - topMin;
                if( newRect.getY() +
                    newRect.getHeight() <
                    topMin )
                {
                    double acceptableDY = topMin -
                        ( oldRect.getY() + oldRect.getHeight() );
                    java.awt.geom.Rectangle2D t = new java.awt.geom.Rectangle2D.Double( 0, 0, 10, Math.abs( acceptableDY ) );
                    t = vcp.transformToAbstract( t );
                    if( acceptableDY < 0 )
                    {
                        dy = -t.getHeight();
                    }
                    else
                    {
                        dy = t.getHeight();
                    }
                }
                else if( newRect.getY() > bottomMax )
                {
                    double acceptableDY = bottomMax - oldRect.getY();
                    java.awt.geom.Rectangle2D t = new java.awt.geom.Rectangle2D.Double( 0, 0, 10, Math.abs( acceptableDY ) );
                    t = vcp.transformToAbstract( t );
                    if( acceptableDY < 0 )
                    {
                        dy = -t.getHeight();
                    }
                    else
                    {
                        dy = t.getHeight();
                    }
                }
            }
            // Guide snapping uses a tolerance of 6 divided by magnification in abstract units, so
            // about 6 screen pixels at any zoom; at magnification 2 the tolerance is 3.
            VisualCanvas canvas = vcp.getCanvas();
            float t = (float)(vcp.getMagnification());
            dx = canvas.getGuides().getDX( originalDraggedRectangle, (float)dx, 6f / t );
            dy = canvas.getGuides().getDY( originalDraggedRectangle, (float)dy, 6f / t );
            // On a constraining canvas each selected member may adjust the offset in turn, each
            // seeing the previous member's result.
            if( canvas.isConstrainingChildren() )
            {
                DocumentEditor docEditor = vcp.getDocumentEditor();
                if( obj == null )
                {
                    obj = docEditor.getSelectionModel().getSelection();
                }
                for( int a = 0; a < obj.length; a++ )
                {
                    if( obj[a] instanceof VisualMember )
                    {
                        dx = ( (VisualMember)( obj[a] ) ).getDX( dx );
                        dy = ( (VisualMember)( obj[a] ) ).getDY( dy );
                    }
                }
            }
            // The old image area, grown by 2 pixels, is repainted before the rectangle moves.
            if( draggedRectangle != null )
            {
                Rectangle r = com.t4l.awt.MiscAWT.round
                    ( vcp.transformToScreen( draggedRectangle ), true );
                r.width += 2;
                r.height += 2;
                vcp.repaint( r );
            }
            // The dragged rectangle is always the original plus the total offset from the press
            // point, so small errors do not build up over drag steps.
            this.draggedRectangle = new java.awt.geom.Rectangle2D.Double(
                originalDraggedRectangle.getX() +
                dx, originalDraggedRectangle.getY() +
                dy, originalDraggedRectangle.getWidth(),
                originalDraggedRectangle.getHeight() );
            // Image mode passes only increments to the transform controls. Example: total offsets
            // 4 and then 10 give steps of 4 and 6.
            if( vtc.isImageMode() && vtc.isActive() ) {
                double totalX = dx;
                double totalY = dy;
                dx -= lastDX;
                dy -= lastDY;
                vtc.translate( dx, dy, translateEventKey );
                lastDX = totalX;
                lastDY = totalY;
            }
            // From here paint treats the selection as dragged.
            cursor = moveCursor;
            draggingSelection = true;
            if( repaintObjects )
            {
                // Repainting the originals once makes them disappear, since paint now skips them.
                vcp.getRepaintable().repaint( obj );
            }
            vcp.repaint( com.t4l.awt.MiscAWT.round( vcp.transformToScreen( this.draggedRectangle ),
                true ) );
            // Controls are told the drag was consumed by the default drag.
            for( int a = controls.length - 1; a >= 0; a-- )
            {
                controls[a].eventWasConsumed( e );
            }
        }
        if( cursor == null )
        {
            vcp.setContentCursor( (Cursor)this.vcp.cursorTable.get( new Integer(
                VisualCanvasPanel.NO_MODE ) ) );
        }
        else
        {
            vcp.setContentCursor( cursor );
        }
    }
    /**
     * Cumulative offset already passed to the transform controls in image mode.
     */
    private double lastDX = 0, lastDY = 0;
    /**
     * Press point in abstract coordinates; null between a release and the next press.
     */
    java.awt.geom.Point2D clickLoc;
    /**
     * Bounds of the dragged objects when the drag image was built; the dragged rectangle is this
     * offset by the current drag.
     */
    private java.awt.geom.Rectangle2D originalDraggedRectangle;
    private java.awt.geom.Rectangle2D draggedRectangle;
    private BufferedImage draggedImage;
    /**
     * A Long of the press time, so every drag and the release from one press share one key.
     */
    Object translateEventKey;
    /**
     * Selection at the moment a marquee starts.
     */
    Object[] startingSelection;
    /**
     * When false, hovering never indicates components and leaving the panel does not clear
     * indication.
     */
    private boolean isIndicating = true;
    public boolean isIndicating() {
        return isIndicating;
    }
    public void setIndicating( boolean value ) {
        this.isIndicating = value;
    }
    /**
     * Resets clone state and the press point, dispatches to the controls, and otherwise updates
     * the selection, starts a marquee or clones with Alt, then repaints what changed.
     */
    public boolean innerMousePressed( MouseEvent e ) {
        this.clickWasClone = false;
        this.clickLoc = null;
        if( e.isConsumed() ) {
            return false;
        }
        // Sets the key that groups this press's drag into repeat translations.
        translateEventKey = new Long( e.getWhen() );
        java.awt.geom.Point2D p = vcp.transformToAbstract( e.getPoint() );
        this.clickLoc = p;
        // The marquee starts collapsed at the press point.
        selectionRect.setFrameFromDiagonal( this.clickLoc, this.clickLoc );
        this.makingSelection = false;
        boolean handled = false;
        java.awt.geom.AffineTransform
            screenTransform = vcp.getScreenTransform(),
            rendererTransform = vcp.getRendererTransform();
        Cursor cursor = null;
        for( int a = controls.length - 1; a >= 0; a-- ) {
            if( handled == true ) {
                controls[a].eventWasConsumed( e );
            }
            else if( controls[a].processEvent
                ( e, p, this.vcp, screenTransform, rendererTransform, false ) )
            {
                cursor = controls[a].getCursor( e, p );
                handled = true;
            }
        }
        if( cursor == null )
        {
            vcp.setContentCursor( (Cursor)this.vcp.cursorTable.get
                ( new Integer( VisualCanvasPanel.NO_MODE ) ) );
        }
        else
        {
            vcp.setContentCursor( cursor );
        }
        // A claiming control stops all selection handling for this press.
        if( handled == true ) {
            return true;
        }
        VisualComponent c =
            vcp.getComponentAtPoint( p, false );
        Vector repaint = null;
        com.t4l.doc.DocumentEditor docEditor = vcp.getDocumentEditor();
        // Pressing an already selected selectable component keeps the selection so a drag moves
        // all of it; with Shift the component is removed from the selection instead.
        if( c != null && c.isSelected() && vcp.isVisualComponentSelectable( c ) ) {
            if( componentsSelectable && e.isShiftDown() ) {
                if( c.isSelected() ) {
                    if( repaint == null ) {
                        repaint = new Vector();
                    }
                    repaint.add( vcp.getBounds( c, true ) );
                }
                docEditor.getSelectionModel().removeObjects( new Object[]{c} );
                handled = true;
            }
            else
            {
                c.setFocused( true );
if( repaint == null ) {
                    repaint = new Vector();
                }
                repaint.add( vcp.getBounds( c, true ) );
                handled = true;
            }
        }
        else {
            // An unselected selectable component is queued for repaint because it is about to
            // become selected.
            if( componentsSelectable && c !=
                null && !c.isSelected() &&
                vcp.isVisualComponentSelectable( c ) )
            {
                if( repaint == null ) {
                    repaint = new Vector();
                }
                repaint.add( c );
                handled = true;
            }
            else if( ( componentsSelectable && c == null ) || vcp.isVisualComponentSelectable( c ) == false ) {
                makingSelection = true;
                startingSelection = docEditor.getSelectionModel().getSelection();
            }
            // Shift-click first drops unselectable entries from the current selection, then adds
            // the pressed component.
            if( componentsSelectable && e.isShiftDown() && c != null ) {
                Object[] sel = docEditor.getSelectionModel().getSelection();
                for( int i = 0; i < sel.length; i++ ) {
                    if( vcp.isVisualComponentSelectable( (VisualComponent)sel[i] ) == false ) {
                        docEditor.getSelectionModel().removeObjects
                            ( new Object[]{sel[i]} );
                    }
                }
                docEditor.getSelectionModel().addObjects( new Object[]{c} );
            }
            else if( componentsSelectable ) {
                // A plain click replaces the selection with the pressed component, or clears it
                // when the press hit nothing.
                if( c == null ) {
                    docEditor.getSelectionModel().setSelection( new Object[0] );
                }
                else {
                    docEditor.getSelectionModel().setSelection( new Object[]{c} );
                }
                VisualCanvas canvas = vcp.getCanvas();
                if( canvas == null ) {
                    // Without a canvas the method returns after the selection has already changed.
                    return false;
                }
                // Other children that still report selected are queued for repaint, at most once
                // each.
                for( int a = 0; a < canvas.getRealChildCount(); a++ ) {
                    VisualComponent t = (VisualComponent) canvas.getChildAt( a );
                    if( t != c && t.isSelected() ) {
                        if( repaint == null ) {
                            repaint = new Vector();
                        }
                        if( !repaint.contains( t ) ) {
                            repaint.add( t );
                        }
                    }
                }
                // Only this canvas case marks the press handled inside the plain-click path.
                if( canvas != c && canvas.isSelected() ) {
                    if( repaint == null ) {
                        repaint = new Vector();
                    }
                    if( !repaint.contains( canvas ) ) {
                        repaint.add( canvas );
                    }
                    handled = true;
                }
            }
        }
        // Alt without Control on a component duplicates the selection, using the no-argument form
        // in MARQUEE_MODE, and marks the press as a clone for translate.
        if( altClickClones && e.isAltDown() && c != null
            && !e.isControlDown() ) {
            clickWasClone = true;
            // if its in marquee mode
            if(vcp.getMode()==VisualCanvasPanel.MARQUEE_MODE)
            vcp.duplicateSelection();
            else                
            vcp.duplicateSelection( docEditor, false );
            handled = true;
        }
        // The queue mixes rectangles and components; components are turned into their bounds and
        // null bounds are skipped.
        if( repaint != null ) {
            Repaintable repaintable = vcp.getRepaintable();
            Object[] obj = repaint.toArray();
            for( int a = 0; a < obj.length; a++ )
            {
                if( obj[a] instanceof VisualComponent ) {
                    obj[a] = vcp.getBounds( obj[a], true );
                }
                if( obj[a] != null )
                {
                    repaintable.repaint( (java.awt.Rectangle)( obj[a] ) );
                }
            }
        }
        // Any queued repaint also counts as handling the press.
        if( handled == false &&
            repaint != null &&
            repaint.size() > 0 )
        {
            handled = true;
        }
        return handled;
    }
    /**
     * Reused by innerMouseExited and cleared at its start; innerMousePressed uses its own local
     * list.
     */
    Vector repaint = new Vector();
    /**
     * Clears indication on the canvas and its top-level children when indicating is on, repaints
     * them, dispatches to the controls and resets the cursor.
     */
    public boolean innerMouseExited( MouseEvent e ) {
        repaint.clear();
        VisualCanvas canvas = vcp.getCanvas();
        if( canvas == null ) {
            return false;
        }
        // An indicated canvas is repainted even when indicating is off.
        if( canvas.isIndicated() ) {
            repaint.add( canvas );
        }
        if( isIndicating ) {
            canvas.setIndicated( false );
            for( int a = 0; a < canvas.getRealChildCount(); a++ ) {
                VisualComponent c = (VisualComponent)canvas.getChildAt( a );
                if( c.isIndicated() ) {
                    repaint.add( c );
                }
                c.setIndicated( false );
            }
        }
        Repaintable repaintable = vcp.getRepaintable();
        repaintable.repaint( repaint.toArray() );
        boolean handled = false;
        java.awt.geom.AffineTransform screenTransform = vcp.getScreenTransform();
        java.awt.geom.AffineTransform rendererTransform = vcp.getRendererTransform();
        for( int a = controls.length - 1; a >= 0; a-- )
        {
            if( handled == true ) {
                controls[a].eventWasConsumed( e );
            }
            else
            {
                if( controls[a].processEvent( e,
                    vcp.transformToAbstract
                        (e.getPoint()),vcp,screenTransform,rendererTransform,false ) )
                {
                    handled = true;
                }
            }
        }
        vcp.setContentCursor( (Cursor)this.vcp.cursorTable.get( new Integer(
            VisualCanvasPanel.NO_MODE ) ) );
        return handled;
    }
    /**
     * Keeps at most one indicated component among the canvas and its top-level children. Example:
     * moving from A to B indicates and repaints B, then clears and repaints A.
     */
    public void indicateComponent( MouseEvent e ) {
        java.awt.geom.Point2D p = vcp.transformToAbstract( e.getPoint() );
        VisualCanvas canvas = vcp.getCanvas();
        VisualComponent c = vcp.getComponentAtPoint( p, false );
        Repaintable repaintable = vcp.getRepaintable();
        // Selected components are never indicated, but the loops below still clear indication from
        // everything else.
        if( c != null &&
            isIndicating &&
            !c.isSelected() &&
            !c.isIndicated() )
        {
            c.setIndicated( true );
            repaintable.repaint( c );
        }
        if( canvas != null &&
            canvas != c &&
            canvas.isIndicated() )
        {
            canvas.setIndicated( false );
            repaintable.repaint( canvas );
        }
        if( canvas != null )
        {
            for( int a = canvas.getRealChildCount() - 1; a >= 0; a-- )
            {
                VisualMember m = (VisualMember)canvas.getChildAt( a );
                if( m != c &&
                    m.isIndicated() )
                {
                    m.setIndicated( false );
                    repaintable.repaint( m );
                }
            }
        }
    }
    /**
     * Alt-click cloning in innerMousePressed only happens while this is true.
     */
    private boolean altClickClones = true;
    /**
     * When false, presses neither change the selection nor start a marquee on empty space.
     */
    private boolean componentsSelectable = true;
    public final void setAltClickClones( boolean value ) {
        this.altClickClones = value;
    }
    public final void setComponentsSelectable( boolean value ) {
        this.componentsSelectable = value;
    }
    public final boolean isAltClickCloning() {
        return altClickClones;
    }
    public final boolean isComponentsSelectable() {
        return componentsSelectable;
    }
    /**
     * Drops the canvas and locked components, keeps every other entry in order, and sets rejected
     * entries to null in the array passed in.
     */
    private Object[] filterForTranslation( Object[] obj ) {
        int sum = 0;
        for( int i = 0; i < obj.length; i++ ) {
            if( obj[i] instanceof VisualCanvas ) {
                obj[i] = null;
            }
            else if( obj[i] instanceof VisualComponent &&
                ( (VisualComponent) obj[i] ).isLocked() )
            {
                obj[i] = null;
            }
            else {
                sum++;
            }
        }
        Object[] t = new Object[sum];
        int ctr = 0;
        for( int i = 0; i < obj.length; i++ ) {
            if( obj[i] != null ) {
                t[ctr++] = obj[i];
            }
        }
        return t;
    }
} // end NormalVCPListener
