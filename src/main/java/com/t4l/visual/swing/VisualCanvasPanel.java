package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.visual.Guides;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ConstrainedTranslateAction;
import com.t4l.visual.action.TranslateAction;
import com.t4l.visual.controls.MarqueeListener;
import com.t4l.visual.controls.NormalVCPListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualTransformControls;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * The editing view of one VisualCanvas: a content panel (with rulers along its top and left
 * edges) that shows the page at a magnification around a centre point, and scroll bars. Events on
 * the content go to the NormalVCPListener (the MarqueeListener in MARQUEE_MODE), after an edited
 * text box, the rulers (dragged out into guides) and the shape and freehand tools had their turn.
 * "Screen" coordinates are content pixels; "abstract" ones are canvas units.
 * <p>It stores itself, its canvas, its Repaintable and its VisualTransformControls in the
 * DocumentEditor, and fires property changes ("mode", "magnification", "center", "canvas", ...)
 * whenever the view changes.
 */
public class VisualCanvasPanel extends JPanel {
	public static final int NO_MODE = 0, MARQUEE_MODE = 1, FREEHAND_MODE = 2;
	/** The shape tool of setShapeMode. */
	static final int SHAPE_MODE = 3;
	/** False leaves out the marquee (image selection) tools. */
	public static boolean ADD_MARQUEE_LISTENER = true;
	/**
	 * The width in pixels of each ruler strip. When rulers show, the view area is this much
	 * smaller and offset by it.
	 */
	static final int RULER = 16;
	static final Color BACKGROUND = new Color(160, 160, 160), GUIDE = new Color(0, 200, 255);

	/** The cursor of each mode, by Integer(mode). */
	public Hashtable cursorTable = new Hashtable();
	/** The opacity of the image dragged in place of moved members. */
	public float dragAlpha = .5f;
	/** The fill and border of the rubber band. */
	public Color selectionShadow = new Color(0, 0, 255, 40), selectionHighlight = new Color(0, 0, 160);

	final DocumentEditor docEditor;
	VisualCanvas canvas;
	VisualComponentControls[] controls;
	final VisualTransformControls transformControls;
	final NormalVCPListener normal;
	MarqueeListener marquee;
	int mode = NO_MODE;
	VisualShape prototype;
	javax.swing.Action toolAction;
	double magnification = 1;
	Point2D center = new Point2D.Double();
	boolean rulersVisible = true, fitPending = true, adjusting;
	/** A tool drag: its start, the freehand path, and a guide pulled from a ruler (1 vertical, 2 horizontal). */
	Point2D toolStart, toolEnd;
	GeneralPath freehand;
	int guideDrag;
	Object nudgeKey;
	long lastNudge;

	final JComponent content = new JComponent() {
		protected void paintComponent(Graphics g) {
			// paintContent disposes of this copy.
			paintContent((Graphics2D) g.create());
		}
	};
	final JScrollBar hBar = new JScrollBar(JScrollBar.HORIZONTAL), vBar = new JScrollBar(JScrollBar.VERTICAL);

	final Repaintable repaintable = new Repaintable() {
		public Rectangle getBounds(Object[] objs) {
			Rectangle r = null;
			for (int i = 0; i < objs.length; i++) {
				// Objects not on the shown canvas have no bounds and are skipped. When none
				// remain, the result is an empty rectangle.
				Rectangle b = VisualCanvasPanel.this.getBounds(objs[i], true);
				if (b != null)
					r = r == null ? b : r.union(b);
			}
			return r == null ? new Rectangle() : r;
		}

		public void repaintAll() {
			content.repaint();
		}

		public void repaint(Object obj) {
			Rectangle r = VisualCanvasPanel.this.getBounds(obj, true);
			if (r != null)
				content.repaint(r);
		}

		public void repaint(Rectangle r) {
			content.repaint(r);
		}

		public void repaint(Object[] objs) {
			for (int i = 0; i < objs.length; i++)
				repaint(objs[i]);
		}
	};

	/** Sends content events through handle(). */
	final MouseInputAdapter dispatcher = new MouseInputAdapter() {
		public void mousePressed(MouseEvent e) {
			handle(e);
		}

		public void mouseReleased(MouseEvent e) {
			handle(e);
		}

		public void mouseClicked(MouseEvent e) {
			handle(e);
		}

		public void mouseEntered(MouseEvent e) {
			handle(e);
		}

		public void mouseExited(MouseEvent e) {
			handle(e);
		}

		public void mouseDragged(MouseEvent e) {
			handle(e);
		}

		public void mouseMoved(MouseEvent e) {
			handle(e);
		}

		public void mouseWheelMoved(MouseWheelEvent e) {
			// One notch moves 40 pixels, turned into canvas units; at magnification 2 that is 20
			// units. Ctrl or Meta zooms by 1.25 in or .8 out instead, and Shift scrolls sideways.
			double d = e.getWheelRotation() * 40 / magnification;
			if (e.isControlDown() || e.isMetaDown())
				setMagnification(magnification * (e.getWheelRotation() < 0 ? 1.25 : .8));
			else
				setCenter(new Point2D.Double(center.getX() + (e.isShiftDown() ? d : 0), center.getY() + (e.isShiftDown() ? 0 : d)));
		}
	};

	/**
	 * A view of the document edited through docEditor; it shows no canvas until setCanvas, or
	 * until a component on a canvas is selected.
	 */
	public VisualCanvasPanel(DocumentEditor docEditor) {
		super(new BorderLayout());
		this.docEditor = docEditor;
		add(content, BorderLayout.CENTER);
		add(vBar, BorderLayout.EAST);
		add(hBar, BorderLayout.SOUTH);
		content.setFocusable(true);
		// With focus traversal off, Tab reaches the key listeners.
		content.setFocusTraversalKeysEnabled(false);
		Cursor cross = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		cursorTable.put(new Integer(NO_MODE), Cursor.getDefaultCursor());
		cursorTable.put(new Integer(MARQUEE_MODE), cross);
		cursorTable.put(new Integer(FREEHAND_MODE), cross);
		cursorTable.put(new Integer(SHAPE_MODE), cross);
		docEditor.set("VisualCanvasPanel key", this);
		docEditor.set("Repaintable", repaintable);
		transformControls = new VisualTransformControls(this);
		docEditor.set("visualTransformControls", transformControls);
		controls = new VisualComponentControls[] { transformControls };
		normal = new NormalVCPListener(this);
		// marquee is placed before transformControls, so the transform handles are asked first
		// (controls are asked last to first).
		if (ADD_MARQUEE_LISTENER) {
			marquee = new MarqueeListener(this, normal);
			VisualComponentControls[] old = controls;
			controls = new VisualComponentControls[] { marquee, transformControls };
			firePropertyChange("VisualCanvasPanel visual component controls", old, controls);
		}
		content.addMouseListener(dispatcher);
		content.addMouseMotionListener(dispatcher);
		content.addMouseWheelListener(dispatcher);
		content.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				handle(e);
			}

			public void keyReleased(KeyEvent e) {
				handle(e);
			}

			public void keyTyped(KeyEvent e) {
				handle(e);
			}
		});
		content.addComponentListener(new ComponentAdapter() {
			// The page is fitted on each resize until one fit succeeds and clears fitPending.
			public void componentResized(ComponentEvent e) {
				if (fitPending && canvas != null)
					setMagnification("ZOOM TO FIT");
				updateScrollBars();
				firePropertyChange("view size", null, content.getSize());
			}
		});
		AdjustmentListener scroll = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// adjusting skips changes made by updateScrollBars itself. The centre is (bar
				// value + half the view) / magnification; for example value 100, view 400 and
				// magnification 2 give 150.
				if (!adjusting)
					setCenter(new Point2D.Double((hBar.getValue() + viewWidth() / 2.0) / magnification,
							(vBar.getValue() + viewHeight() / 2.0) / magnification));
			}
		};
		hBar.addAdjustmentListener(scroll);
		vBar.addAdjustmentListener(scroll);
		docEditor.getSelectionModel().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Object lead = getSelectionModel().getLeadingSelection();
				VisualCanvas c = lead instanceof VisualComponent ? ((VisualComponent) lead).getCanvas() : null;
				// Selecting a component on another canvas switches the view to that canvas.
				if (c != null && c != canvas)
					setCanvas(c);
				content.repaint();
			}
		});
		docEditor.getActionManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateScrollBars();
				content.repaint();
			}
		});
	}

	// model and context

	public VisualCanvas getCanvas() {
		return canvas;
	}

	/**
	 * Shows c: it becomes the DocumentEditor's "VisualCanvas", and its transient value
	 * "Repaintable" is this panel's Repaintable. The rulers follow the canvas' saved setting.
	 */
	public void setCanvas(VisualCanvas c) {
		VisualCanvas old = canvas;
		if (old == c)
			return;
		// The shape and freehand tools are dropped because their drag points belong to the old
		// canvas.
		if (mode == SHAPE_MODE || mode == FREEHAND_MODE)
			setMode(NO_MODE);
		canvas = c;
		docEditor.set("VisualCanvas", c);
		if (c != null) {
			c.setTransientValue("Repaintable", repaintable, true);
			c.uncache();
			// The saved value is parsed as text; anything but "true" (ignoring case) hides the
			// rulers.
			if (c.getValue("rulers") != null)
				rulersVisible = Boolean.valueOf(c.getValue("rulers").toString()).booleanValue();
			// Only the first canvas is centred here. Later canvases keep the current centre.
			if (old == null)
				center = new Point2D.Double(c.getWidth() / 2.0, c.getHeight() / 2.0);
			// Before the content has a size, componentResized does the fit instead.
			if (fitPending && content.getWidth() > 0)
				setMagnification("ZOOM TO FIT");
		}
		firePropertyChange("canvas", old, c);
		updateScrollBars();
		content.repaint();
	}

	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	public SelectionModel getSelectionModel() {
		return docEditor.getSelectionModel();
	}

	public Repaintable getRepaintable() {
		return repaintable;
	}

	/** The window of the document, or null if it is not an ApplicationFrame. */
	public ApplicationFrame getApplicationFrame() {
		// The DocumentEditor's root frame is tried first, then the window that holds this panel.
		Window w = docEditor.getRootFrame();
		if (!(w instanceof ApplicationFrame))
			w = SwingUtilities.getWindowAncestor(this);
		return w instanceof ApplicationFrame ? (ApplicationFrame) w : null;
	}

	/** The controls, asked last to first for events and painted first to last. */
	public VisualComponentControls[] getVisualComponentControls() {
		return controls;
	}

	/** The focusable component that shows the canvas and receives the events. */
	public JComponent getContentPanel() {
		return content;
	}

	// coordinates

	/** Maps canvas units to content pixels. */
	public AffineTransform getRendererTransform() {
		double r = rulersVisible ? RULER : 0;
		// The canvas centre is drawn at the middle of the view area past the rulers, rounded to a
		// whole pixel. For example, content 416 wide gives a view 400 wide and x 16 + 200 = 216.
		AffineTransform t = AffineTransform.getTranslateInstance(Math.round(r + viewWidth() / 2.0), Math.round(r + viewHeight() / 2.0));
		t.scale(magnification, magnification);
		t.translate(-center.getX(), -center.getY());
		return t;
	}

	/** Maps content pixels to content pixels: the identity (while painting, the Graphics' own transform). */
	public AffineTransform getScreenTransform() {
		return new AffineTransform();
	}

	private AffineTransform inverse() {
		try {
			return getRendererTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			return new AffineTransform();
		}
	}

	public Point2D transformToAbstract(Point p) {
		return inverse().transform(p, null);
	}

	public Rectangle2D transformToAbstract(Rectangle2D r) {
		return inverse().createTransformedShape(r).getBounds2D();
	}

	public Shape transformToScreen(Shape s) {
		return getRendererTransform().createTransformedShape(s);
	}

	public Point2D transformToScreen(Point2D p) {
		return getRendererTransform().transform(p, null);
	}

	public Rectangle2D transformToScreen(Rectangle2D r) {
		return getRendererTransform().createTransformedShape(r).getBounds2D();
	}

	/** The transforms of c's ancestor members, mapping c's parent's coordinates into the canvas. */
	public static AffineTransform getParentTransform(VisualComponent c) {
		AffineTransform t = new AffineTransform();
		// Walking outward, each ancestor's transform is applied after the nearer ones.
		for (Object p = c.getParent(); p instanceof VisualMember; p = ((VisualMember) p).getParent())
			t.preConcatenate(((VisualMember) p).getTransform());
		return t;
	}

	/**
	 * The content rectangle covered by component (a component of the shown canvas; null for
	 * anything else); withHandles leaves room for outlines, shadows and handles.
	 */
	public Rectangle getBounds(Object component, boolean withHandles) {
		if (!(component instanceof VisualComponent) || canvas == null || ((VisualComponent) component).getCanvas() != canvas)
			return null;
		VisualComponent c = (VisualComponent) component;
		Shape s = c instanceof VisualMember ? getParentTransform(c).createTransformedShape(((VisualMember) c).getOutline()) : c.getBounds();
		Rectangle r = transformToScreen(s).getBounds();
		// The margin grows with zoom. At magnification 2 with handles it is ceil(12) + 30 = 42
		// pixels on each side.
		int m = (int) Math.ceil(6 * magnification) + (withHandles ? 30 : 3);
		r.grow(m, m);
		return r;
	}

	/** The top component at p (canvas units): a member, or the canvas when it is treated as an object; null if none. */
	public VisualComponent getComponentAtPoint(Point2D p, boolean includeUnselectable) {
		if (canvas == null)
			return null;
		// The last child is drawn on top, so it is tested first.
		for (int i = canvas.getRealChildCount() - 1; i >= 0; i--) {
			VisualMember m = (VisualMember) canvas.getChildAt(i);
			if ((includeUnselectable || isVisualComponentSelectable(m)) && m.contains(p, true))
				return m;
		}
		return (includeUnselectable || isTreatingCanvasAsObject()) && canvas.getOutline().contains(p) ? canvas : null;
	}

	// mode and tools

	public int getMode() {
		return mode;
	}

	/** Changes the mode (firing "mode"); leaving a tool drops it, and NO_MODE also clears the tool's action. */
	public void setMode(int m) {
		int old = mode;
		if (old == m)
			return;
		mode = m;
		// The prototype is kept only in SHAPE_MODE.
		if (m != SHAPE_MODE)
			prototype = null;
		// A tool drag in progress is dropped on any mode change.
		toolStart = toolEnd = null;
		freehand = null;
		if (m == NO_MODE)
			setAction(null);
		setContentCursor((Cursor) cursorTable.get(new Integer(m)));
		firePropertyChange("mode", old, m);
		content.repaint();
	}

	/** The next drag on the canvas adds a copy of proto fitted to the dragged rectangle (a click: at its own size). */
	public void setShapeMode(VisualShape proto) {
		prototype = proto;
		setMode(SHAPE_MODE);
	}

	/** Remembers the toolbar action of the active tool (fires "action"). */
	public void setAction(javax.swing.Action a) {
		javax.swing.Action old = toolAction;
		toolAction = a;
		firePropertyChange("action", old, a);
	}

	public void setContentCursor(Cursor c) {
		content.setCursor(c);
	}

	// zoom and view

	public double getMagnification() {
		return magnification;
	}

	/** Sets the zoom (1 is 100%), kept between 10% and 800%. */
	public void setMagnification(double m) {
		// Values are clamped; a value equal to the current one fires nothing.
		m = Math.max(.1, Math.min(8, m));
		double old = magnification;
		if (old == m)
			return;
		magnification = m;
		updateScrollBars();
		firePropertyChange("magnification", new Double(old), new Double(m));
		content.repaint();
	}

	/** "ZOOM TO FIT" fits the canvas, "ZOOM TO EVERYTHING" the canvas and all members, "ZOOM TO 100" shows 100%; each centres it. */
	public void setMagnification(String s) {
		if (canvas == null)
			return;
		Rectangle2D r = canvas.getBounds();
		// Members widen the rectangle only for "ZOOM TO EVERYTHING".
		for (int i = 0; "ZOOM TO EVERYTHING".equals(s) && i < canvas.getRealChildCount(); i++)
			r = r.createUnion(((VisualMember) canvas.getChildAt(i)).getBounds());
		if ("ZOOM TO 100".equals(s))
			setMagnification(1);
		else if (viewWidth() > 0 && viewHeight() > 0 && r.getWidth() > 0 && r.getHeight() > 0) {
			// The fit leaves 5% spare. For example, a 400 x 300 view and an 800 x 400 page give
			// .95 x min(.5, .75) = .475. fitPending is cleared only after a fit actually ran.
			setMagnification(.95 * Math.min(viewWidth() / r.getWidth(), viewHeight() / r.getHeight()));
			fitPending = false;
		}
		// Every string centres the rectangle, and a string not listed only centres it.
		setCenter(new Point2D.Double(r.getCenterX(), r.getCenterY()));
	}

	/** The canvas point (in pixels) at the middle of the view. */
	public Point2D getCenter() {
		// A copy is returned, so callers cannot move the view through it.
		return (Point2D) center.clone();
	}

	public void setCenter(Point2D p) {
		Point2D old = center;
		center = new Point2D.Double(p.getX(), p.getY());
		updateScrollBars();
		firePropertyChange("center", old, center);
		content.repaint();
	}

	int viewWidth() {
		return content.getWidth() - (rulersVisible ? RULER : 0);
	}

	int viewHeight() {
		return content.getHeight() - (rulersVisible ? RULER : 0);
	}

	/** Lets the bars scroll over the canvas (its edges up to the middle of the view) and the current view. */
	void updateScrollBars() {
		if (canvas == null)
			return;
		// While adjusting is set, the bars' listener ignores these changes, so setting values does
		// not call setCenter again.
		adjusting = true;
		int w = viewWidth(), h = viewHeight();
		// Each bar value is the view's leading edge in zoomed pixels. For example, centre 150 at
		// magnification 2 with w 400 gives 100.
		int x = (int) Math.round(center.getX() * magnification - w / 2.0), y = (int) Math.round(center.getY() * magnification - h / 2.0);
		// The range runs from half a view before the page to half a view past it, widened to
		// include the current view. For a 500-wide page at magnification 2 with w 400, that is
		// -200 to 1200.
		hBar.setValues(x, w, Math.min(x, -w / 2), Math.max(x + w, (int) (canvas.getWidth() * magnification) + w / 2));
		vBar.setValues(y, h, Math.min(y, -h / 2), Math.max(y + h, (int) (canvas.getHeight() * magnification) + h / 2));
		// A block moves 90% of the view, at least 1 pixel.
		hBar.setBlockIncrement(Math.max(1, w * 9 / 10));
		vBar.setBlockIncrement(Math.max(1, h * 9 / 10));
		hBar.setUnitIncrement(20);
		vBar.setUnitIncrement(20);
		adjusting = false;
	}

	public boolean areRulersVisible() {
		return rulersVisible;
	}

	public void setRulersVisible(boolean b) {
		if (b == rulersVisible)
			return;
		rulersVisible = b;
		updateScrollBars();
		firePropertyChange("rulers", !b, b);
		content.repaint();
	}

	public void repaintRulers() {
		// Both ruler strips are repainted, including the corner they share.
		content.repaint(0, 0, content.getWidth(), RULER);
		content.repaint(0, 0, RULER, content.getHeight());
	}

	/** The guides of the shown canvas, or null without a canvas. */
	public Guides getGuides() {
		return canvas == null ? null : canvas.getGuides();
	}

	public void clearGuides() {
		// Locked guides are left as they are.
		if (canvas == null || canvas.getGuides().areLocked())
			return;
		canvas.getGuides().clear();
		docEditor.setDirty(true);
		content.repaint();
	}

	// commands

	/** Asks the controls, last first, to do command c; true if one did. */
	private boolean ask(int c) {
		for (int i = controls.length - 1; i >= 0; i--) {
			VisualComponentControls k = controls[i];
			// The command numbers used by the methods below: 0 copy, 1 cut, 2 delete, 3 duplicate,
			// 4 paste, 5 select all, anything else unselect.
			if (c == 0 ? k.copySelection() : c == 1 ? k.cutSelection() : c == 2 ? k.deleteSelection() : c == 3 ? k.duplicateSelection()
					: c == 4 ? k.pasteFromClipboard() : c == 5 ? k.selectAll() : k.unselect())
				return true;
		}
		return false;
	}

	public boolean copySelection() {
		return ask(0);
	}

	public boolean cutSelection() {
		return ask(1);
	}

	public boolean deleteSelection() {
		return ask(2);
	}

	public boolean duplicateSelection() {
		return ask(3);
	}

	public boolean pasteFromClipboard() {
		return ask(4);
	}

	public boolean selectAll() {
		return ask(5);
	}

	public boolean unselect() {
		return ask(6);
	}

	/** Duplicates the selected members as one undoable step; offset moves the copies by (20, 20). */
	public boolean duplicateSelection(DocumentEditor d, boolean offset) {
		return ApplicationFrame.duplicateSelection(d, offset);
	}

	/** Moves the selection one pixel towards SwingConstants.NORTH, EAST, SOUTH or WEST. Nudges within a second are one undo step. */
	public void nudge(int direction) {
		// One step is one canvas unit. Directions other than the four compass constants throw.
		double dx = direction == SwingConstants.EAST ? 1 : direction == SwingConstants.WEST ? -1 : 0, dy = direction == SwingConstants.SOUTH ? 1 : direction == SwingConstants.NORTH ? -1 : 0;
		if (dx == 0 && dy == 0)
			throw new IllegalArgumentException("Unknown direction: " + direction);
		long now = System.currentTimeMillis();
		// The key is renewed only after more than a second since the previous nudge, so a steady
		// run of nudges keeps one key however long it lasts.
		if (now - lastNudge > 1000 || nudgeKey == null)
			nudgeKey = new Long(now);
		lastNudge = now;
		// Floating image selections are moved by the transform controls. Without a canvas there is
		// nothing to move.
		if (translate(dx, dy, nudgeKey) || canvas == null)
			return;
		Vector v = new Vector();
		Object[] s = getSelectionModel().getSelection();
		for (int i = 0; i < s.length; i++)
			if (s[i] instanceof VisualMember && ((VisualMember) s[i]).getParent() == canvas && !((VisualMember) s[i]).isLocked())
				v.add(s[i]);
		if (v.isEmpty())
			return;
		// The action moves the linked objects, but the selection afterwards is only the selected
		// members.
		Object[] objs = NormalVCPListener.getLinkedObjects(v.toArray());
		// A canvas that constrains its children gets a ConstrainedTranslateAction. On
		// LockedException the nudge is dropped.
		try {
			Action a = canvas.isConstrainingChildren() ? new ConstrainedTranslateAction(docEditor, objs, dx, dy, nudgeKey)
					: new TranslateAction(docEditor, objs, dx, dy, nudgeKey);
			a.setSelectionAfterAction(v.toArray());
			docEditor.getActionManager().perform(a);
		} catch (LockedException e) {
		}
	}

	/**
	 * Moves the selection itself when it floats in an image (the transform controls in image
	 * mode) and returns true; otherwise false, and the caller builds the move.
	 */
	public boolean translate(double dx, double dy, Object eventKey) {
		// isActive also recomputes the frame from the current selection.
		if (!transformControls.isImageMode() || !transformControls.isActive())
			return false;
		transformControls.translate(dx, dy, eventKey);
		return true;
	}

	// painting queries

	/** False: members outside the page stay visible (see isDrawingBorderOnTop). */
	public boolean isClippingCanvas() {
		return false;
	}

	/** True: the page border is drawn over the members, so the page edge shows. */
	public boolean isDrawingBorderOnTop() {
		return true;
	}

	/** In MARQUEE_MODE images show their marching ants instead of an outline. */
	public boolean isDrawingOutline(VisualMember m) {
		return mode != MARQUEE_MODE || !(m instanceof VisualImage);
	}

	/** False: the dragged image leaves out invisible members. */
	public boolean isIgnoringVisibility() {
		return false;
	}

	/** False: clicks on the empty page start a rubber band rather than select the page. */
	public boolean isTreatingCanvasAsObject() {
		return false;
	}

	/** True for a visible member of the shown canvas (the canvas itself only when treated as an object). */
	public boolean isVisualComponentSelectable(VisualComponent c) {
		if (c == null || canvas == null)
			return false;
		if (c == canvas)
			return isTreatingCanvasAsObject();
		// Only direct children qualify. Non-members are not checked for visibility.
		return c.getParent() == canvas && (isIgnoringVisibility() || !(c instanceof VisualMember) || ((VisualMember) c).isVisible());
	}

	public boolean isTextBoxInEditingMode() {
		return getEditingTextBox() != null;
	}

	/** The text box of the shown canvas (alone or in a scroll pane) being edited, or null. */
	private VisualTextBox getEditingTextBox() {
		for (int i = 0; canvas != null && i < canvas.getRealChildCount(); i++) {
			Object o = canvas.getChildAt(i);
			// A text box in a scroll pane is taken to be the pane's first child.
			if (o instanceof VisualScrollPane)
				o = ((VisualScrollPane) o).getChildAt(0);
			if (o instanceof VisualTextBox && ((VisualTextBox) o).isEditing())
				return (VisualTextBox) o;
		}
		return null;
	}

	public void paintCanvasBorder(Graphics2D g, VisualCanvas c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		g.setTransform(screenTransform);
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.darkGray);
		g.draw(MiscAWT.round(transformToScreen(c.getBounds()), true));
		g.setTransform(abstractTransform);
	}

	public void paintGuides(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform) {
		g.setTransform(screenTransform);
		g.setStroke(new BasicStroke(1));
		g.setColor(GUIDE);
		for (int k = 0; canvas != null && k < 2; k++) {
			double[] a = canvas.getGuides().getPositions(k == 0);
			for (int i = 0; i < a.length; i++)
				guide(g, k == 0, a[i]);
		}
		g.setTransform(abstractTransform);
	}

	/** Draws a guide across the content (g in content pixels). */
	private void guide(Graphics2D g, boolean vertical, double pos) {
		// pos fills both coordinates, so one transform serves either direction; only one of them
		// is used.
		Point2D p = transformToScreen(new Point2D.Double(pos, pos));
		g.draw(vertical ? new Line2D.Double(p.getX(), 0, p.getX(), content.getHeight()) : new Line2D.Double(0, p.getY(), content.getWidth(), p.getY()));
	}

	/** Paints the page, its members and the overlays (see NormalVCPListener.paint), the tool being dragged and the rulers. */
	void paintContent(Graphics2D g) {
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, content.getWidth(), content.getHeight());
		if (canvas != null) {
			g.setRenderingHints(VisualComponent.previewHints);
			// screen is the transform on entry (content pixels); abs adds the canvas-to-content
			// mapping.
			AffineTransform screen = g.getTransform(), abs = new AffineTransform(screen);
			abs.concatenate(getRendererTransform());
			g.setTransform(abs);
			// The canvas is passed first, then each child, then null for the overlay. The
			// transform is reset before each call because painters may change it.
			normal.paint(g, canvas, this, screen, abs);
			for (int i = 0; i < canvas.getRealChildCount(); i++) {
				g.setTransform(abs);
				normal.paint(g, (VisualComponent) canvas.getChildAt(i), this, screen, abs);
			}
			g.setTransform(abs);
			normal.paint(g, null, this, screen, abs);
			if (isDrawingBorderOnTop())
				paintCanvasBorder(g, canvas, screen, abs);
			// Tool previews are mapped to pixels and drawn with the screen transform.
			g.setTransform(screen);
			g.setStroke(new BasicStroke(1));
			g.setColor(Color.black);
			if (freehand != null)
				g.draw(transformToScreen(freehand));
			else if (toolStart != null && toolEnd != null)
				g.draw(transformToScreen(createShape(toolEnd, false).getOutline()));
			if (guideDrag != 0 && toolEnd != null) {
				g.setColor(GUIDE);
				guide(g, guideDrag == 1, guideDrag == 1 ? toolEnd.getX() : toolEnd.getY());
			}
			// Rulers are painted last, so they cover the page beneath them.
			if (rulersVisible)
				paintRulers(g);
		}
		g.dispose();
	}

	/** Rulers in the canvas' unit along the top and left edges (g in content pixels). */
	private void paintRulers(Graphics2D g) {
		int w = content.getWidth(), h = content.getHeight();
		g.setColor(new Color(235, 235, 235));
		g.fillRect(0, 0, w, RULER);
		g.fillRect(0, 0, RULER, h);
		g.setColor(Color.gray);
		g.drawLine(0, RULER - 1, w, RULER - 1);
		g.drawLine(RULER - 1, 0, RULER - 1, h);
		g.setFont(new Font("SansSerif", Font.PLAIN, 9));
		MeasuredDimension2D d = canvas.getDimension2D();
		double res = canvas.getResolution();
		// Screen pixels per ruler unit: 1 for units 0, res for units 1, and res / 2.54 otherwise,
		// all times magnification.
		double px = (d.getUnits() == 0 ? 1 : d.getUnits() == 1 ? res : res / 2.54) * magnification;
		// The step is the smallest of 1, 2 or 5 times a power of ten that keeps labels at least 50
		// pixels apart. For example, px 3 gives s 16.7, p10 10 and step 20, which is 60 pixels.
		double s = 50 / px, p10 = Math.pow(10, Math.floor(Math.log(s) / Math.log(10))), step = 10 * p10;
		// m runs 5, 2, 1, and the loop ends at 0. The last factor that fits is the smallest one.
		for (int m = 5; m >= 1; m = m == 5 ? 2 : m - 1)
			if (m * p10 >= s)
				step = m * p10;
		Point2D o = getRendererTransform().transform(new Point2D.Double(), null);
		for (int k = 0; k < 2; k++) {
			double origin = k == 0 ? o.getX() : o.getY(), d2 = step * px;
			// The first tick lies at or before the ruler's inner edge. Four minor ticks sit at
			// fifths of each step.
			for (long i = (long) Math.floor((RULER - origin) / d2); origin + i * d2 < (k == 0 ? w : h); i++) {
				int v = (int) Math.round(origin + i * d2);
				for (int j = 1; j < 5; j++) {
					int t = (int) Math.round(origin + (i + j / 5.0) * d2);
					if (k == 0)
						g.drawLine(t, RULER - 4, t, RULER - 1);
					else
						g.drawLine(RULER - 4, t, RULER - 1, t);
				}
				// Major ticks under the other ruler get no line or label, but their minor ticks
				// are still drawn.
				if (v < RULER)
					continue;
				// Labels count steps from the canvas origin, rounded to 2 decimals.
				String label = MeasuredDimension2D.roundString(i * step, 2);
				if (k == 0) {
					g.drawLine(v, 0, v, RULER);
					g.drawString(label, v + 2, 9);
				} else {
					g.drawLine(0, v, RULER, v);
					g.drawString(label, 1, v + 10);
				}
			}
		}
		// The corner square is repainted to cover ticks drawn across it.
		g.setColor(new Color(235, 235, 235));
		g.fillRect(0, 0, RULER - 1, RULER - 1);
	}

	// events

	/** Gives a content event to the edited text box, the rulers or the active tool, else to the mode's listener. */
	void handle(AWTEvent e) {
		int id = e.getID();
		// A press focuses the content, so key events reach it.
		if (id == MouseEvent.MOUSE_PRESSED)
			content.requestFocus();
		// The rulers go first, then the edited text box, then the tools, and only after them the
		// mode's listener.
		if (canvas == null || rulerEvent(e) || textEvent(e) || toolEvent(e))
			return;
		// Both listeners must implement KeyListener, MouseListener and MouseMotionListener, as the
		// casts below require.
		Object l = mode == MARQUEE_MODE && marquee != null ? (Object) marquee : normal;
		if (e instanceof KeyEvent) {
			KeyListener k = (KeyListener) l;
			if (id == KeyEvent.KEY_PRESSED)
				k.keyPressed((KeyEvent) e);
			else if (id == KeyEvent.KEY_RELEASED)
				k.keyReleased((KeyEvent) e);
			else
				k.keyTyped((KeyEvent) e);
			return;
		}
		MouseEvent m = (MouseEvent) e;
		MouseListener ml = (MouseListener) l;
		if (id == MouseEvent.MOUSE_PRESSED)
			ml.mousePressed(m);
		else if (id == MouseEvent.MOUSE_RELEASED)
			ml.mouseReleased(m);
		else if (id == MouseEvent.MOUSE_CLICKED)
			ml.mouseClicked(m);
		else if (id == MouseEvent.MOUSE_ENTERED)
			ml.mouseEntered(m);
		else if (id == MouseEvent.MOUSE_EXITED)
			ml.mouseExited(m);
		else if (id == MouseEvent.MOUSE_DRAGGED)
			((MouseMotionListener) l).mouseDragged(m);
		else
			((MouseMotionListener) l).mouseMoved(m);
	}

	/** Mouse events on the rulers: the pop-up menu, and dragging a guide out onto the page. */
	private boolean rulerEvent(AWTEvent e) {
		if (!(e instanceof MouseEvent) || !rulersVisible)
			return false;
		MouseEvent m = (MouseEvent) e;
		Point p = m.getPoint();
		// The corner where the two rulers meet also counts as on a ruler.
		boolean onRuler = p.x < RULER || p.y < RULER;
		if (guideDrag == 0) {
			if (!onRuler)
				return false;
			ApplicationFrame af = getApplicationFrame();
			// A press strictly on one ruler, not the corner, starts a guide: the left ruler a
			// vertical one (1), the top ruler a horizontal one (2). Every other event on a ruler
			// is taken without effect.
			if (m.isPopupTrigger() && af != null && af.getRulerContextualMenuItems() != null) {
				JMenuItem[][] items = af.getRulerContextualMenuItems();
				JPopupMenu menu = new JPopupMenu();
				for (int i = 0; i < items.length; i++)
					for (int j = 0; j < items[i].length; j++) {
						if (i > 0 && j == 0)
							menu.addSeparator();
						menu.add(items[i][j]);
					}
				menu.show(content, p.x, p.y);
			} else if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(m) && (p.x < RULER) != (p.y < RULER)
					&& !canvas.getGuides().areLocked())
				guideDrag = p.x < RULER ? 1 : 2;
			return true;
		}
		// Once a guide is being dragged, every mouse event anywhere in the content comes here
		// until the release.
		toolEnd = transformToAbstract(p);
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			// Releasing over a ruler discards the guide.
			if (!onRuler) {
				canvas.getGuides().add(guideDrag == 1, guideDrag == 1 ? toolEnd.getX() : toolEnd.getY());
				docEditor.setDirty(true);
			}
			guideDrag = 0;
			toolEnd = null;
		}
		content.repaint();
		return true;
	}

	/** Events for the text box being edited; a press elsewhere ends the editing and goes on. */
	private boolean textEvent(AWTEvent e) {
		VisualTextBox t = getEditingTextBox();
		if (t == null)
			return false;
		if (e instanceof KeyEvent) {
			if (!t.processEvent(e, null))
				return false;
			((KeyEvent) e).consume();
			docEditor.setDirty(true);
		} else {
			Point2D p = transformToAbstract(((MouseEvent) e).getPoint());
			try {
				// The point is taken into the text box's parent coordinates. If that cannot be
				// done, it stays in canvas units.
				p = getParentTransform(t).inverseTransform(p, null);
			} catch (NoninvertibleTransformException ex) {
			}
			if (!t.contains(p, false)) {
				// A press outside ends the editing and then passes on, since the method returns
				// false once editing stops. Other events outside pass on unchanged.
				if (e.getID() == MouseEvent.MOUSE_PRESSED)
					t.setEditing(false);
				else
					return false;
			} else {
				t.processEvent(e, p);
				setContentCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
			}
		}
		firePropertyChange("text", null, t);
		content.repaint();
		// The event is kept only while the box is still being edited.
		return t.isEditing();
	}

	/** The shape and freehand tools: press, drag and release make the member, added as one undoable step; Escape ends the tool. */
	private boolean toolEvent(AWTEvent e) {
		if (mode != SHAPE_MODE && mode != FREEHAND_MODE)
			return false;
		if (e instanceof KeyEvent) {
			// Only a press of Escape is taken. Other keys go on to the mode's listener.
			if (e.getID() != KeyEvent.KEY_PRESSED || ((KeyEvent) e).getKeyCode() != KeyEvent.VK_ESCAPE)
				return false;
			setMode(NO_MODE);
			return true;
		}
		MouseEvent m = (MouseEvent) e;
		Point2D p = transformToAbstract(m.getPoint());
		int id = e.getID();
		// Drags and releases with no press before them change nothing but are still taken.
		if (id == MouseEvent.MOUSE_PRESSED) {
			toolStart = toolEnd = p;
			if (mode == FREEHAND_MODE) {
				freehand = new GeneralPath();
				freehand.moveTo((float) p.getX(), (float) p.getY());
			}
		} else if (toolStart != null && (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_RELEASED)) {
			toolEnd = p;
			if (freehand != null) {
				// points of drag events AWT merged away, recorded by ApplicationFrame.coalesceEvents
				Vector list = (Vector) getClientProperty(ApplicationFrame.MOUSE_DRAGGED_LIST_KEY);
				// Merged drag points are added in order before this event's point. The list is
				// cleared so none is added twice.
				for (int i = 0; list != null && i < list.size(); i++) {
					Point2D q = transformToAbstract((Point) list.get(i));
					freehand.lineTo((float) q.getX(), (float) q.getY());
				}
				if (list != null)
					list.clear();
				freehand.lineTo((float) p.getX(), (float) p.getY());
			}
			if (id == MouseEvent.MOUSE_RELEASED) {
				VisualMember s = createShape(p, m.isShiftDown());
				// The canvas is saved because setMode(NO_MODE) clears the tool state that
				// createShape has just used.
				VisualCanvas c = canvas;
				setMode(NO_MODE);
				if (s != null)
					try {
						// The new member is added on top of all others, at index child count.
						docEditor.getActionManager().perform(new AddAction(docEditor, c, new Object[] { s }, c.getRealChildCount(), false, 0));
					} catch (LockedException ex) {
					}
			}
			content.repaint();
		}
		return true;
	}

	/**
	 * The member the tool makes for a drag from toolStart to p: the closed freehand path, or a
	 * copy of the prototype fitted to the rectangle (keep proportions keeps its shape; a click
	 * places it at its own size). Null for a freehand path of no size.
	 */
	private VisualMember createShape(Point2D p, boolean keepProportions) {
		if (freehand != null) {
			Rectangle2D b = freehand.getBounds2D();
			// A freehand path whose width plus height comes to under 4 screen pixels is dropped.
			return (b.getWidth() + b.getHeight()) * magnification < 4 ? null : new VisualShape(freehand, true);
		}
		VisualShape s = (VisualShape) prototype.clone();
		Rectangle2D b = s.getBounds(true), r = new Rectangle2D.Double();
		r.setFrameFromDiagonal(toolStart, p);
		// A click smaller than 4 screen pixels centres the prototype at the press point, at its
		// own size.
		if ((r.getWidth() + r.getHeight()) * magnification < 4) {
			s.translate(toolStart.getX() - b.getCenterX(), toolStart.getY() - b.getCenterY());
			return s;
		}
		double sx = r.getWidth() / b.getWidth(), sy = r.getHeight() / b.getHeight();
		// Keeping proportions uses the larger factor, so the shape may extend past the dragged
		// rectangle.
		if (keepProportions)
			sx = sy = Math.max(sx, sy);
		// Dragging up or left anchors the far corner at toolStart. For example, toolStart x 100,
		// sx 3 and width 20 put the left edge at 100 - 60 = 40.
		AffineTransform t = AffineTransform.getTranslateInstance(p.getX() < toolStart.getX() ? toolStart.getX() - sx * b.getWidth() : toolStart.getX(),
				p.getY() < toolStart.getY() ? toolStart.getY() - sy * b.getHeight() : toolStart.getY());
		t.scale(sx, sy);
		t.translate(-b.getX(), -b.getY());
		s.transform(t);
		return s;
	}
}
