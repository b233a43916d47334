package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * A saved movie reads back as the same tree, and the canvas panel finds the top member under a
 * point after a rotation.
 */
public class VisualDocumentTest {

	/** Class, name, ID, size or bounds and transform of n and, indented, of its children. */
	public static String describe(VectorSelectableNode n, String indent) {
		StringBuffer sb = new StringBuffer(indent + n.getClass().getName() + " " + n.getName() + " " + n.getID());
		if (n instanceof VisualCanvas)
			sb.append(" ").append(((VisualCanvas) n).getWidth()).append("x").append(((VisualCanvas) n).getHeight());
		else if (n instanceof VisualComponent)
			sb.append(" ").append(((VisualComponent) n).getBounds());
		if (n instanceof VisualMember)
			sb.append(" ").append(((VisualMember) n).getTransform());
		for (int i = 0; i < n.getRealChildCount(); i++)
			sb.append("\n").append(describe((VectorSelectableNode) n.getChildAt(i), indent + "  "));
		return sb.toString();
	}

	@Test
	void savedMovieReadsBackAsTheSameTree() throws Exception {
		VisualCanvas page = new VisualCanvas(Color.yellow, 320, 240);
		page.setName("Page 1");
		BufferedImage img = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(2, 3, 0xff336699);
		VisualImage image = new VisualImage(img);
		image.setName("picture");
		image.translate(10, 20);
		VisualShape shape = new VisualShape(new Rectangle(0, 0, 50, 30), true);
		shape.setTransform(AffineTransform.getRotateInstance(.5, 25, 15));
		VisualTextBox text = new VisualTextBox("Hello", false);
		text.setBounds(new Rectangle(40, 40, 100, 30));
		VisualGroup group = new VisualGroup();
		group.add(new VisualShape(new Ellipse2D.Double(0, 0, 20, 20), true));
		group.add(new VisualShape(new Rectangle(30, 0, 10, 10), true));
		page.add(image, false);
		page.add(shape, false);
		page.add(text, false);
		page.add(group, false);
		page.setCadence(50);
		page.setTimeScale(100);
		VisualCanvasGroup frames = new VisualCanvasGroup(false);
		frames.add(page);
		VisualTreeAnimation movie = new VisualTreeAnimation(frames);
		movie.setName("movie");

		File f = File.createTempFile("movie", ".fra");
		f.deleteOnExit();
		new XMLZipWriter(f, movie).run();
		XMLZipReader r = new XMLZipReader(f, null, new String[] { "large_preview.png", "preview.png" }, true, null);
		r.read();
		XMLTag document = r.getMainTag().getTag("xml").getTag("document");
		assertEquals("movie", document.getTag("type").getValue());
		VisualTreeAnimation back = new VisualTreeAnimation(document, r.resourceMap, null);

		assertEquals(describe(movie, ""), describe(back, ""));
		VisualCanvas page2 = (VisualCanvas) back.getChildAt(0).getChildAt(0);
		assertEquals(0xff336699, ((VisualImage) page2.getChildAt(0)).getBufferedImage().getRGB(2, 3));
		assertEquals("Hello", ((VisualTextBox) page2.getChildAt(2)).getText());
		assertEquals(1, back.getFrameCount());
		assertEquals(320, back.getWidth());
		assertEquals(50, back.getFrameLength(0, 100));
	}

	@Test
	void hitTestFindsTheTopMemberAfterARotation() {
		VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
		VisualCanvasPanel vcp = new VisualCanvasPanel(new DocumentEditor(null, "test"));
		VisualCanvas page = new VisualCanvas(Color.white, 200, 200);
		VisualShape below = new VisualShape(new Rectangle(0, 0, 200, 200), true);
		VisualShape bar = new VisualShape(new Rectangle(90, 0, 20, 200), true);
		page.add(below, false);
		page.add(bar, false);
		vcp.setCanvas(page);
		Point2D left = new Point2D.Double(30, 100), top = new Point2D.Double(100, 30);

		assertSame(below, vcp.getComponentAtPoint(left, false));
		assertSame(bar, vcp.getComponentAtPoint(top, false));
		bar.transform(AffineTransform.getRotateInstance(Math.PI / 2, 100, 100));
		assertSame(bar, vcp.getComponentAtPoint(left, false));
		assertSame(below, vcp.getComponentAtPoint(top, false));
		assertSame(bar, page.getMemberAt(left));
		assertNull(vcp.getComponentAtPoint(new Point2D.Double(300, 300), false));
	}
}
