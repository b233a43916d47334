package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.vb.VBAnimation;
import com.t4l.vb.VBAnimationComponent;
import com.t4l.vb.VBCurve;
import com.t4l.vb.VBFrame;
import com.t4l.vb.VBFrameGroup;
import com.t4l.vb.VBOval;
import com.t4l.vb.VBText;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * An older (.vbd) project opened through the window is read by VBAnimation and converted,
 * frame by frame, into the window's frames and objects.
 */
public class FRWindowOpenVBDTest extends WindowTestBase {

	/**
	 * A .vbd as VBAnimation reads it: main.xml gives the version and file count, main.dat is the
	 * animation's header in the order its readObject reads it, then the tree the vb classes write.
	 */
	/** The component the file's tree was made with last, so the one with the highest ids. */
	static VBFrame last;

	static File vbd() throws Exception {
		VBAnimation a = new VBAnimation("old", 200, 150);
		// The current instance is set before the frames and groups are made, and it stays set
		// after this returns.
		VBAnimation.currentInstance = a;
		VBFrame f1 = new VBFrame(), f2 = new VBFrame();
		f1.setPaint(Color.yellow);
		a.addFrame(f1);
		a.addFrame(f2);
		// VBFrame.add takes a MutableTreeNode, which the components (with all its methods) do not declare
		Field elements = VBFrame.class.getDeclaredField("elements");
		elements.setAccessible(true);
		VBOval oval = new VBOval(10, 20, 50, 40);
		oval.setValue("NAME", "Sun");
		VBText text = new VBText("Hello");
		text.setValue("NAME", "Greeting");
		((Vector) elements.get(f1)).add(oval);
		((Vector) elements.get(f2)).add(text);
		((Vector) elements.get(f2)).add(new VBText("unnamed"));
		// 25 ticks open as 0.25 s.
		f2.setTicks(25);
		// A transition group holding one frame becomes the third frame and the third top-level
		// child.
		VBFrameGroup transition = new VBFrameGroup(a.getFrameGroup());
		transition.setTransitionGroup(true);
		transition.add(last = new VBFrame());
		a.getFrameGroup().add(transition);

		File file = File.createTempFile("old", ".vbd");
		file.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("main.xml"));
		// The file count of 2 covers main.xml and main.dat.
		zip.write("<vbd><entry key=\"version\" value=\"2.0005\"/><entry key=\"file count\" value=\"2\"/></vbd>".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("main.dat"));
		ObjectOutputStream out = new ObjectOutputStream(zip);
		// The header values must be written in exactly the order VBAnimation's readObject reads
		// them. A change in order or type breaks the read.
		out.writeInt(3);
		out.writeObject(new Dimension(200, 150));
		out.writeObject("old");
		out.writeInt(200);
		out.writeInt(150);
		out.writeInt(200);
		out.writeInt(150);
		out.writeObject(VBAnimation.CUSTOM_FRAME_SIZE);
		out.writeObject(new File("old.vbd"));
		out.writeObject(new Vector());
		out.writeInt(1);
		out.writeObject(a.getFrameGroup());
		// Flushing before close makes sure the buffered object data reaches the zip entry.
		out.flush();
		zip.close();
		// the ids count from the start again, as in a new session
		Field counter = VBAnimationComponent.class.getDeclaredField("uniqueCtr");
		counter.setAccessible(true);
		// The counters are reset only after writing, so the reader must move them past the ids in
		// the file. That is checked after opening.
		counter.setLong(null, Long.MIN_VALUE);
		counter = VBAnimationComponent.class.getDeclaredField("linkCtr");
		counter.setAccessible(true);
		counter.setInt(null, Integer.MIN_VALUE);
		return file;
	}

	@Test
	void vbdProjectOpensAsFrames() throws Exception {
		final File f = vbd();
		edt(new Step() {
			public void run() {
				w.setVisible(true);
			}
		});
		FRWindow.FRDocumentEditor doc = w.docEditor;
		w.open(f);
		// Opening runs apart from this thread, so this waits up to 10 s for a new document editor.
		// The empty step then lets the event thread catch up.
		for (int i = 0; i < 500 && w.docEditor == doc; i++)
			Thread.sleep(20);
		edt(new Step() {
			public void run() {
			}
		});
		VisualCanvas[] c = w.getCanvases();
		assertEquals(3, c.length);
		assertEquals(200, c[0].getWidth());
		assertEquals(Color.yellow, c[0].getFill());
		assertEquals(150, c[1].getHeight());
		assertEquals(0.25, c[1].getDuration(), 1e-9);
		VisualShape oval = (VisualShape) c[0].getChildAt(0);
		// the oval keeps its box, drawn inside by its one-pixel stroke
		assertEquals(new Rectangle2D.Double(10.5, 20.5, 49, 39), oval.getBounds());
		assertEquals("Sun", oval.getName());
		VisualTextBox text = (VisualTextBox) c[1].getChildAt(0);
		// Only the start is checked, since the converted text may carry more after it.
		assertTrue(text.getText().startsWith("Hello"), text.getText());
		assertEquals("Greeting", text.getName());
		assertEquals(2, c[1].getChildCount());
		// a component made after the import gets ids the file did not hold
		VBOval later = new VBOval();
		assertTrue(later.getUniqueID() > last.getUniqueID(), "unique id");
		assertTrue(later.getLinkID() > last.getLinkID(), "link id");
		// a transition group stays one
		assertEquals(Boolean.TRUE, ((VisualCanvasGroup) frames().getChildAt(2)).getValue(Frames.TRANSITION_PROPERTY));
	}

	/** A group's total and frame lookup follow frames timed, added (nested groups too) and removed. */
	@Test
	void vbdGroupTimes() {
		VBAnimation a = new VBAnimation("times", 200, 150);
		VBAnimation.currentInstance = a;
		VBFrameGroup root = a.getFrameGroup();
		VBFrame slow = new VBFrame();
		slow.setTicks(300);
		VBFrameGroup nested = new VBFrameGroup(root);
		nested.add(new VBFrame());
		nested.add(new VBFrame());
		root.add(nested);
		VBFrame fast = new VBFrame();
		root.add(fast);
		VBFrameGroup nested2 = new VBFrameGroup(root);
		nested2.add(slow);
		root.add(nested2);
		// Durations add up through nested groups: 3 default frames of .1 s plus 300 ticks of 3 s
		// gives 3.3 s.
		assertEquals(3.3, root.getDuration(), 1e-9);
		// Frame indices run across nested groups. Time .25 falls in the third frame (.2 to .3),
		// which is fast, and time 3.0 falls in slow (.3 to 3.3).
		assertSame(fast, root.getFrame(root.getIndexForTime(0.25)));
		assertSame(slow, root.getFrame(root.getIndexForTime(3.0)));
		nested2.removeFrame(slow);
		// With slow removed from the nested group, the root's total drops to .3.
		assertEquals(0.3, root.getDuration(), 1e-9);
	}

	/** Resizing a shape scales its stroke by the side that changed least. */
	@Test
	void vbdShapesResizeTheirStroke() {
		VBOval oval = new VBOval(0, 0, 100, 100);
		oval.setStrokeWidth(4);
		Rectangle r = oval.getBounds();
		oval.setBounds(new Rectangle(r.x, r.y, r.width * 2, r.height * 2));
		// Both sides are doubled, so the stroke doubles from 4 to 8.
		assertEquals(8, oval.getStrokeWidth(), 1e-3);
		VBCurve line = new VBCurve();
		line.addPoint(0, 0);
		line.addPoint(100, 100);
		line.setStrokeWidth(4);
		r = line.getBounds();
		line.setBounds(new Rectangle(r.x, r.y, r.width * 2, r.height));
		// The height stays the same, so the side that changed least has a factor of 1 and the
		// stroke stays at 4.
		assertEquals(4, line.getStrokeWidth(), 1e-3);
	}

	/** A text box paints its box colours, outlines its glyphs where they are and lays out new text. */
	@Test
	void vbdTextPaints() {
		VBAnimation.currentInstance = new VBAnimation("text", 200, 150);
		VBText t = new VBText("Hi");
		t.setBounds(new Rectangle(0, 0, 200, 60));
		t.boxFill = Color.blue;
		t.boxFrame = Color.green;
		t.boxFrameWidth = 2;
		t.frame = Color.red;
		t.frameWidth = 1;
		// Alignment 1 puts the text on the right.
		t.setAlignment(1);
		BufferedImage img = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		t.paint(g, false);
		// (10,50) is inside the box and below the text, so it shows the box fill. (0,30) lies on
		// the 2-pixel left edge.
		assertEquals(Color.blue.getRGB(), img.getRGB(10, 50));
		assertEquals(Color.green.getRGB(), img.getRGB(0, 30));
		// right-aligned: the outline is on the right half only
		boolean left = false, right = false;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 60; y++)
				if (img.getRGB(x, y) == Color.red.getRGB()) {
					left |= x < 100;
					right |= x >= 100;
				}
		assertFalse(left);
		assertTrue(right);
		t.setText("A longer line of text");
		int chars = 0;
		TextLayout[] layouts = t.getLayouts(g);
		for (int i = 0; i < layouts.length; i++)
			chars += layouts[i].getCharacterCount();
		// After new text is set, the layouts together cover every character of it.
		assertEquals(t.getText().length(), chars);
		g.dispose();
	}
}
