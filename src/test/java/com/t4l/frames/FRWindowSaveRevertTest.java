package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.action.AddAction;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualDocumentTest;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JMenu;

import org.junit.jupiter.api.Test;

/**
 * Frames saved through the window's document editor come back the same when the window
 * reverts, which reads the file again through load and parse.
 */
public class FRWindowSaveRevertTest extends WindowTestBase {

	@Test
	void savedFramesComeBackOnRevert() throws Exception {
		final File f = File.createTempFile("animation", ".fra");
		f.deleteOnExit();
		edt(new Step() {
			public void run() throws Exception {
				w.setVisible(true);
				w.addFrame(null);
				w.addFrame(null);
				VisualShape s = new VisualShape(new Rectangle2D.Double(0, 0, 40, 20), true);
				s.translate(15, 25);
				w.actionManager.perform(new AddAction(w.docEditor, w.getCanvases()[1], new Object[] { s }, false, 0));
			}
		});
		// The description taken before saving is what revert must reproduce.
		String saved = VisualDocumentTest.describe(frames(), "");
		FRWindow.FRDocumentEditor doc = w.docEditor;
		doc.setSavedFile(f);
		assertTrue(doc.save());
		assertFalse(doc.isDirty());
		// the title and File > Open Recent follow the save
		assertEquals("Frames - " + f.getName().replace(".fra", ""), w.getTitle());
		edt(new Step() {
			public void run() {
				// Item 2 of the first menu is taken as Open Recent, so this depends on the File
				// menu's order.
				JMenu recent = (JMenu) w.getJMenuBar().getMenu(0).getMenuComponent(2);
				assertEquals(f.getName(), recent.getItem(0).getText());
			}
		});

		edt(new Step() {
			public void run() {
				w.addFrame(null);
				// Adding a frame and renaming another both mark the document dirty.
				w.rename(w.getCanvases()[0], "changed");
			}
		});
		assertTrue(doc.isDirty());
		assertNotEquals(saved, VisualDocumentTest.describe(frames(), ""));

		// Revert installs a new document editor; the loop waits up to about 10 s, 500 times 20 ms,
		// for w.docEditor to change.
		doc.revertFile();
		for (int i = 0; i < 500 && w.docEditor == doc; i++)
			Thread.sleep(20);
		edt(new Step() { // lets the new document's installation on the event thread finish
			public void run() {
			}
		});
		assertEquals(saved, VisualDocumentTest.describe(frames(), ""));
		// The reverted document keeps the saved file and starts clean.
		assertEquals(f, w.docEditor.getSavedFile());
		assertFalse(w.docEditor.isDirty());

		// the open dialog's preview of a saved animation (a copy: the window keeps its own file open) lets the file go
		File copy = File.createTempFile("animation", ".fra");
		copy.deleteOnExit();
		Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		assertNotNull(ImageUtilities.getPreviewImage(copy));
		assertFalse(isOpen(copy));
	}
}
