package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.resources.Messages;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Record Sound goes through AudioUtilities to the QuickTime toolkit, whose dialog records
 * the stand-in microphone; the clip, as long as the recording, goes onto the window's sound track.
 */
public class FRWindowRecordSoundTest extends WindowTestBase {

	JDialog dialog;

	/** Clicks the dialog's button labelled by the message key. */
	void click(final String key) throws Exception {
		edt(new Step() {
			public void run() {
				// Buttons are found by their localized label, so the test follows the message keys
				// rather than fixed text.
				JButton b = FRWindowCaptureTest.button(dialog.getContentPane(), Messages.getString(key));
				assertNotNull(b, key);
				// A disabled or hidden button would take the click and do nothing, so both are
				// checked first.
				assertTrue(b.isEnabled() && b.isShowing(), key);
				b.doClick();
			}
		});
	}

	@Test
	void recordedClipGoesOnTheSoundTrack() throws Exception {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Queued, not waited on, because the recording dialog it opens is polled for
				// below.
				w.actions.addAudioRecord.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
			}
		});
		for (int i = 0; i < 250 && dialog == null; i++) {
			Thread.sleep(20);
			Window[] all = Window.getWindows();
			for (int j = 0; j < all.length; j++)
				if (all[j].isShowing() && all[j].getClass().getName().equals("com.t4l.audio.QTAudioCaptureDialog"))
					dialog = (JDialog) all[j];
		}
		assertNotNull(dialog, "the QuickTime recording dialog");

		click("QTAudioToolkit.RecordButton");
		// Timing starts once the Record click has run on the event thread. The measured length is
		// what the clip's duration is compared with, within 0.2 s.
		long start = System.currentTimeMillis();
		Thread.sleep(1000);
		click("QTAudioToolkit.StopButton");
		double seconds = (System.currentTimeMillis() - start) / 1000.0;
		click("QTAudioToolkit.OKButton");
		edt(new Step() { // the listener adds the clip once the dialog has closed
			public void run() {
			}
		});

		AudioTrack track = null;
		// If there were several AudioTrack children the last would win; the checks expect one clip
		// in all.
		for (int i = 0; i < w.docEditor.root.getRealChildCount(); i++)
			if (w.docEditor.root.getChildAt(i) instanceof AudioTrack) track = (AudioTrack) w.docEditor.root.getChildAt(i);
		assertNotNull(track);
		assertEquals(1, track.getAudioEntryCount());
		AudioEntry e = track.getAudioEntry(0);
		assertEquals(Messages.getString("QTAudioToolkit.DefaultRecordedAudioName"), e.getName());
		assertEquals(seconds, e.getDuration(), 0.2);
		// The recorded clip is placed at the very start of the track.
		assertEquals(0, e.getStartTime(), 1e-9);
	}
}
