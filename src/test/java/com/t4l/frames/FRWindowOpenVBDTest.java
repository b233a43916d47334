package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.vb.VBAnimation;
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
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Job 4 (.vbd): an older project opened through the window is read by VBAnimation and converted,
 * frame by frame, into the window's frames and objects.
 */
public class FRWindowOpenVBDTest extends WindowTestBase {

	/**
	 * A .vbd as VBAnimation reads it: main.xml gives the version and file count, main.dat is the
	 * animation's header in the order its readObject reads it, then the tree the vb classes write.
	 */
	static File vbd() throws Exception {
		VBAnimation a = new VBAnimation("old", 200, 150);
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
		f2.setTicks(25);
		VBFrameGroup transition = new VBFrameGroup(a.getFrameGroup());
		transition.setTransitionGroup(true);
		transition.add(new VBFrame());
		a.getFrameGroup().add(transition);

		File file = File.createTempFile("old", ".vbd");
		file.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("main.xml"));
		zip.write("<vbd><entry key=\"version\" value=\"2.0005\"/><entry key=\"file count\" value=\"2\"/></vbd>".getBytes("UTF-8"));
		zip.putNextEntry(new ZipEntry("main.dat"));
		ObjectOutputStream out = new ObjectOutputStream(zip);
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
		out.flush();
		zip.close();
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
		assertEquals(new Rectangle2D.Double(9.5, 19.5, 49, 39), oval.getBounds());
		assertEquals("Sun", oval.getName());
		VisualTextBox text = (VisualTextBox) c[1].getChildAt(0);
		assertTrue(text.getText().startsWith("Hello"), text.getText());
		assertEquals("Greeting", text.getName());
		// a transition group stays one
		assertEquals(Boolean.TRUE, ((VisualCanvasGroup) frames().getChildAt(2)).getValue(Frames.TRANSITION_PROPERTY));
	}
}
