package com.t4l.visual.controls;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.ImageSelection;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Crops the page to an image, or to the region of an image selection: the page shrinks to the
 * part of it they cover and everything on it moves along. Undo restores the size and positions.
 */
public class CropCanvasAction extends MarqueeCombinedAction {

	/** The new page, in the page's old pixel coordinates. */
	private final Rectangle r;
	private MeasuredDimension2D old;

	public CropCanvasAction(DocumentEditor docEditor, VisualImage image) throws Exception {
		// Crops to the whole image outline.
		this(docEditor, image, image.getOutline());
	}

	/** An empty selection crops to its whole image. */
	public CropCanvasAction(DocumentEditor docEditor, ImageSelection sel) throws Exception {
		this(docEditor, (VisualImage) sel.getParent(), sel.hasShape()
				? ((VisualMember) sel.getParent()).getTransform().createTransformedShape(sel.getShapeArea())
				: ((VisualImage) sel.getParent()).getOutline());
	}

	/** shape: the area to keep, in the page's coordinates. */
	private CropCanvasAction(DocumentEditor docEditor, VisualImage image, Shape shape) throws Exception {
		super(docEditor, new Object[] { image.getCanvas() });
		// Clipped to the page, so a crop never enlarges the page. The integer bounds enclose the
		// shape: an image spanning x = -20 to 100 on a 200-wide page gives x 0 to 100.
		r = shape.getBounds().intersection(image.getCanvas().getBounds().getBounds());
		// Refused at construction, before anything on the page changes.
		if (r.isEmpty())
			throw new IllegalArgumentException("Nothing to crop to: the image is off the page.");
	}

	protected void doWork() throws Exception {
		VisualCanvas c = (VisualCanvas) getChangedObjects()[0];
		// Read on each doWork, so a redo records the size that undo restored.
		old = c.getDimension2D();
		MeasuredDimension2D d = new MeasuredDimension2D(r.width, r.height, 0);
		// The size is given in pixels and converted to the page's old units at its resolution.
		d.setUnits(old.getUnits(), c.getResolution());
		c.setDimensions2D(d);
		// r's corner becomes the new origin: with r at (30, 40), a member at (50, 60) ends at (20,
		// 20).
		c.transformContents(AffineTransform.getTranslateInstance(-r.x, -r.y));
	}

	protected void undoWork() throws Exception {
		VisualCanvas c = (VisualCanvas) getChangedObjects()[0];
		c.setDimensions2D(old);
		// Shifts back by the same r that doWork used.
		c.transformContents(AffineTransform.getTranslateInstance(r.x, r.y));
	}
}
