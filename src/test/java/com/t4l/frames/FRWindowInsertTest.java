package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.io.UnsupportedFileException;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * A picture, a text box and a dragged shape go onto the current frame, each
 * as one undo step.
 */
public class FRWindowInsertTest extends WindowTestBase {

	VisualCanvas c;

	/** Runs a toolbar or menu action of the window as its listener gets it. */
	void act(final javax.swing.Action a) throws Exception {
		// This sends the action through the window's listener, as a toolbar or menu click would.
		edt(new Step() {
			public void run() {
				w.actionListener.actionPerformed(new ActionEvent(a, ActionEvent.ACTION_PERFORMED, null));
			}
		});
	}

	void addFrame() throws Exception {
		edt(new Step() {
			public void run() {
				w.addFrame(null);
				c = w.getCanvas();
			}
		});
	}

	@Test
	void pictureIsFittedAndCentredOnTheFrame() throws Exception {
		File dir = Files.createTempDirectory("insert").toFile();
		File big = FRWindowAddFramesTest.png(dir, "big.png", 640, 480, 0xff336699);
		addFrame();
		// the thread body of Insert > Picture, after its file dialog
		new LoadImageThread((FRWindowActionListener) w.actionListener, big).run();
		// The empty step lets whatever the load queued for the event thread run before the checks.
		edt(new Step() {
			public void run() {
			}
		});
		assertEquals(1, c.getRealChildCount());
		VisualImage img = (VisualImage) c.getChildAt(0);
		assertEquals(0xff336699, img.getBufferedImage().getRGB(1, 1));
		// scaled down to the frame less 20-pixel margins (the long side to 200 of 240), and centred
		Rectangle2D b = img.getBounds(true);
		assertEquals(200, b.getWidth(), 1e-6);
		// The picture is centred at (160, 120), the same point as the library picture's centre x.
		assertEquals(160, b.getCenterX(), 1e-6);
		assertEquals(120, b.getCenterY(), 1e-6);
		w.actionManager.undo();
		assertEquals(0, c.getRealChildCount());

		// a GIF picture is read and its file let go
		File gif = new File(dir, "small.gif");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
		new LoadImageThread((FRWindowActionListener) w.actionListener, gif).run();
		assertEquals(1, c.getRealChildCount());
		// The file must not stay open after it is read.
		assertFalse(isOpen(gif));
		w.actionManager.undo();

		// a file that is no picture is reported
		final File bad = new File(dir, "bad.png");
		Files.write(bad.toPath(), "not a picture".getBytes());
		// Because run() is called directly, the exception reaches the caller.
		assertThrows(UnsupportedFileException.class, () -> new LoadImageThread((FRWindowActionListener) w.actionListener, bad).run());
	}

	@Test
	void textBoxesAreAddedOnceAndNotOnTopOfEachOther() throws Exception {
		addFrame();
		act(w.actions.addText);
		act(w.actions.addText); // a repeat click within 500 ms adds nothing
		assertEquals(1, c.getRealChildCount());
		VisualTextBox first = (VisualTextBox) c.getChildAt(0);
		assertEquals(FRWindow.ORIGINAL_TEXT_BOX_TEXT, first.getText());
		assertTrue(first.isDeleteTextWhenEditingBegins());
		// The style table holds the 24-point size between tabs; on failure, the whole table is
		// printed.
		assertTrue(first.getValue("style table").toString().contains("\t24.0\t"), first.getValue("style table").toString());
		assertEquals(Color.black, first.getFill());

		// a second box would land on the untouched first one: it moves by (20, 20); on a dark frame its text is white
		((FRWindowActionListener) w.actionListener).lastAddedText = 0;
		c.setFill(Color.darkGray);
		act(w.actions.addText);
		assertEquals(2, c.getRealChildCount());
		VisualTextBox second = (VisualTextBox) c.getChildAt(1);
		assertEquals(first.getBounds(true).getX() + 20, second.getBounds(true).getX(), 1e-6);
		assertEquals(first.getBounds(true).getY() + 20, second.getBounds(true).getY(), 1e-6);
		assertEquals(Color.white, second.getFill());
		// Adding text leaves the canvas in no tool mode.
		assertEquals(VisualCanvasPanel.NO_MODE, w.vcp.getMode());
		w.actionManager.undo();
		assertEquals(1, c.getRealChildCount());
		// The undo removes only the second box.
		assertSame(first, c.getChildAt(0));
	}

	@Test
	void shapeToolsAddTheDraggedOrClickedShape() throws Exception {
		addFrame();
		act(w.actions.addShapeRectangle);
		assertTrue(w.vcp.getMode() != VisualCanvasPanel.NO_MODE);
		CanvasMouse m = new CanvasMouse(w);
		// The size runs from the press (40,30) to the release (140,110), giving 100x80. The drag
		// point in between does not set it.
		m.press(40, 30);
		m.drag(100, 80);
		m.release(140, 110);
		assertEquals(1, c.getRealChildCount());
		Rectangle2D b = ((VisualShape) c.getChildAt(0)).getBounds(true);
		assertEquals(new Rectangle2D.Double(40, 30, 100, 80).toString(), round(b).toString());
		assertEquals(VisualCanvasPanel.NO_MODE, w.vcp.getMode());
		w.actionManager.undo();
		assertEquals(0, c.getRealChildCount());

		// a click places the tool's shape (a circle 200 wide) at its own size, centred on the click
		act(w.actions.addShapeCircle);
		m.press(100, 90);
		m.release(100, 90);
		// A 200-wide circle centred on (100,90) starts at 100-100=0 and 90-100=-10.
		assertEquals(new Rectangle2D.Double(0, -10, 200, 200).toString(), round(((VisualShape) c.getChildAt(0)).getBounds(true)).toString());
		w.actionManager.undo();
		assertEquals(0, c.getRealChildCount());
	}

	/**
	 * Each value is rounded to a whole number, so fractions from the transform do not break the
	 * toString comparison.
	 */
	static Rectangle2D round(Rectangle2D r) {
		return new Rectangle2D.Double(Math.round(r.getX()), Math.round(r.getY()), Math.round(r.getWidth()), Math.round(r.getHeight()));
	}
}
