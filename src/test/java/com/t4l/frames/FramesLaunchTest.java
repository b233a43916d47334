package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.debug.Debugger;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The command line opens one window per existing file (a missing one is skipped), or one
 * empty window; -debug as the first argument turns on debugging. The window is kept for the
 * start-up dialogs.
 */
public class FramesLaunchTest extends WindowTestBase {

	@Test
	void argumentsOpenWindows() throws Exception {
		final File f = File.createTempFile("launch", ".fra");
		f.deleteOnExit();
		edt(new Step() {
			public void run() {
				w.addFrame(null);
				w.addFrame(null);
			}
		});
		w.docEditor.setSavedFile(f);
		assertTrue(w.docEditor.save());
		w.docEditor.setFileLocking(f, false);

		final Frames[] fr = new Frames[2];
		edt(new Step() {
			public void run() {
				// -debug counts only as the first argument. missing.fra is skipped, so fr[0] opens
				// f alone, and fr[1], given only a missing file, opens one empty window.
				fr[0] = new Frames(new String[] { "-debug", f.getPath(), new File(f.getParent(), "missing.fra").getPath() });
				fr[1] = new Frames(new String[] { new File(f.getParent(), "missing.fra").getPath() });
			}
		});
		assertTrue(Debugger.isDebugging());
		// Debugging is global, so it is turned off before other tests run.
		Debugger.setDebugging(false);
		assertNotNull(fr[0].window);
		// The file is read after the window appears; this waits up to about 10 s for the saved
		// file to be set.
		for (int i = 0; i < 500 && fr[0].window.docEditor.getSavedFile() == null; i++)
			Thread.sleep(20);
		edt(new Step() { // lets the document's installation on the event thread finish
			public void run() {
			}
		});
		assertEquals(2, fr[0].window.getCanvases().length);
		assertEquals(f, fr[0].window.docEditor.getSavedFile());
		assertNotNull(fr[1].window);
		// The window for the missing file starts with no frames.
		assertEquals(0, fr[1].window.getCanvases().length);
		edt(new Step() {
			public void run() {
				for (int i = 0; i < 2; i++) {
					fr[i].window.docEditor.setFileLocking(null, false);
					fr[i].window.setVisible(false);
				}
			}
		});
	}
}
