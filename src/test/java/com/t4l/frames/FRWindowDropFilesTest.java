/*
 * Drops five files on the empty animation panel of a window: a one-second WAV, a red and a blue
 * PNG, a text file and a PNG whose name starts with a dot. FileDrop builds the drop event by hand
 * and offers the list under the Java file-list flavor only. After the drop is made on the event
 * thread, the test polls the shared errors list until the background adding reports. It then
 * checks the single unsupported-file report, the two frames made in file order, the sound track's
 * entry, and that one undo takes away both frames but not the sound.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioTrack;
import com.t4l.io.UnsupportedFileException;
import com.t4l.visual.VisualImage;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

/**
 * Files dropped on the empty animation panel become frames (one undo step) and a sound;
 * hidden files are skipped, and the names of the files that could not be added are reported once.
 */
public class FRWindowDropFilesTest extends WindowTestBase {

	/** A drop of files as the AWT hands it to the panel's drop target. */
	static class FileDrop extends DropTargetDropEvent {
		/**
		 * Handed out as is by every transferable this event makes, as the file-list data.
		 */
		final List files;

		FileDrop(DropTarget t, List files) {
			// The drop point (10, 10) and the copy action are fixed; copy-or-move is given as the
			// source actions, so a target that asks for a copy can take it.
			super(t.getDropTargetContext(), new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE);
			this.files = files;
		}

		/**
		 * Answers the target's flavor check from this event alone, true only for the file-list
		 * flavor.
		 */
		public boolean isDataFlavorSupported(DataFlavor f) {
			return DataFlavor.javaFileListFlavor.equals(f);
		}

		/**
		 * Does nothing, so accepting the drop needs no drag-and-drop session behind the event.
		 */
		public void acceptDrop(int action) {
		}

		/**
		 * Makes a new transferable on each call; each one lists only the file-list flavor.
		 */
		public Transferable getTransferable() {
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] { DataFlavor.javaFileListFlavor };
				}

				public boolean isDataFlavorSupported(DataFlavor f) {
					return DataFlavor.javaFileListFlavor.equals(f);
				}

				// The flavor asked for is not checked; the same list comes back for any of them.
				public Object getTransferData(DataFlavor f) {
					return files;
				}
			};
		}
	}

	@Test
	void droppedPicturesAndSoundAreAddedAndTheRestReported() throws Exception {
		File dir = Files.createTempDirectory("drop").toFile();
		File tone = new File(dir, "tone.wav");
		// 16000 zero bytes at 8000 Hz, 16-bit mono (2 bytes per frame) make 8000 frames, so one
		// second of silence, checked further down.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, tone);
		File notes = new File(dir, "notes.txt");
		Files.write(notes.toPath(), "not a picture".getBytes());
		// Order is tone, red a.png, blue b.png, notes.txt, .hidden.png; the frame checks below
		// rely on red coming before blue.
		final List files = Arrays.asList(new File[] { tone, FRWindowAddFramesTest.png(dir, "a.png", 30, 20, 0xffff0000),
				FRWindowAddFramesTest.png(dir, "b.png", 30, 20, 0xff0000ff), notes, FRWindowAddFramesTest.png(dir, ".hidden.png", 30, 20, 0) });

		// A one-element array, so the anonymous Step can hand the panel it finds back out.
		final Component[] panel = new Component[1];
		edt(new Step() {
			public void run() {
				// Picks the EmptyAnimationPanel among the centre panel's children; with none,
				// panel[0] stays null and the next line throws.
				for (int i = 0; i < w.centre.getComponentCount(); i++)
					if (w.centre.getComponent(i) instanceof FRWindow.EmptyAnimationPanel) panel[0] = w.centre.getComponent(i);
				assertTrue(panel[0].isVisible(), "an animation without frames shows the empty panel");
				panel[0].getDropTarget().drop(new FileDrop(panel[0].getDropTarget(), files));
			}
		});
		// the files are added on a thread whose last step reports the unsupported ones
		for (int i = 0; i < 500 && errors.isEmpty(); i++)
			Thread.sleep(20);
		// After at most 500 waits of 20 ms (10 s), exactly one error must be there: one report
		// covers every unsupported file.
		assertEquals(1, errors.size());
		// Taken out, so the errors list is left empty.
		Throwable t = (Throwable) errors.remove(0);
		assertTrue(t instanceof UnsupportedFileException, t.toString());
		assertTrue(t.getMessage().startsWith(FRWindow.strings.get("UnsupportedError1")), t.getMessage());
		// The list of names ends with notes.txt and a newline.
		assertTrue(t.getMessage().endsWith("notes.txt\n"), t.getMessage());
		// No png name is in the report, so the skipped hidden picture does not count as a failure.
		assertFalse(t.getMessage().contains("png"), t.getMessage());

		edt(new Step() {
			public void run() {
				// Two frames: the hidden picture is skipped, and neither the sound nor the text
				// makes a frame.
				assertEquals(2, w.getCanvases().length);
				// The colour of pixel (1, 1) shows that the red picture became the first frame and
				// the blue one the second.
				assertEquals(0xffff0000, ((VisualImage) w.getCanvases()[0].getChildAt(0)).getBufferedImage().getRGB(1, 1));
				assertEquals(0xff0000ff, ((VisualImage) w.getCanvases()[1].getChildAt(0)).getBufferedImage().getRGB(1, 1));
				// The empty panel is hidden once the animation has frames.
				assertFalse(panel[0].isVisible());
			}
		});
		AudioTrack track = null;
		// If the root held more than one audio track, the last one found would be kept.
		for (int i = 0; i < w.docEditor.root.getRealChildCount(); i++)
			if (w.docEditor.root.getChildAt(i) instanceof AudioTrack) track = (AudioTrack) w.docEditor.root.getChildAt(i);
		assertNotNull(track);
		assertEquals(1, track.getAudioEntryCount());
		// The one-second sound from above, within 0.01 s.
		assertEquals(1, track.getAudioEntry(0).getDuration(), 0.01);
		assertEquals("tone", track.getAudioEntry(0).getName()); // no name given: the file's

		// the dropped pictures go as one step
		w.actionManager.undo();
		// A single undo takes away both frames.
		assertEquals(0, w.getCanvases().length);
		// The sound stays, so it was not part of the pictures' undo step.
		assertEquals(1, track.getAudioEntryCount());
	}
}
