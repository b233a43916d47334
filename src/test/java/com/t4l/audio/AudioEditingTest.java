package com.t4l.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.action.ActionManager;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/** A WAV file attached as an entry of a track through AudioUtilities, then cut and the cut undone. */
public class AudioEditingTest {
	static final AudioFormat FORMAT = new AudioFormat(8000, 16, 1, true, false);

	/** A one-second WAV whose n-th quarter holds the sample value n*1000. */
	static File quarters() throws Exception {
		byte[] b = new byte[8000 * 2];
		for (int i = 0; i < 8000; i++) {
			int v = (i / 2000 + 1) * 1000;
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		File f = new File(Files.createTempDirectory("audio").toFile(), "quarters.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), FORMAT, 8000), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/** The sample value at t seconds. */
	static int sampleAt(File f, double t) throws Exception {
		byte[] b = AudioSystem.getAudioInputStream(f).readAllBytes();
		int i = (int) (t * 8000) * 2;
		return (b[i] & 255) | b[i + 1] << 8;
	}

	@Test
	void attachSoundFileToTrack() throws Exception {
		File f = quarters();
		AudioEntry a = AudioUtilities.createAudioEntry(f, "one");
		assertEquals(1.0, a.getNaturalDuration(), 1e-3);
		assertEquals(1.0, a.getDuration(), 1e-3);
		// as FRWindow.addAudioEntry does for the first sound of an animation
		AudioTrack track = new AudioTrack();
		track.addAudioEntry(a, 2);
		assertEquals(3.0, track.getDuration(), 1e-3);
		// a clip placed before another one is shortened to end where that one starts
		AudioEntry b = AudioUtilities.createAudioEntry(f, "two");
		track.addAudioEntry(b, 1.5);
		assertEquals(0.5, b.getDuration(), 1e-3);
		assertSame(b, track.getChildAt(0));
		// a spot already playing is refused
		assertThrows(IllegalArgumentException.class, () -> track.addAudioEntry(AudioUtilities.createAudioEntry(f, "three"), 2.5));
		// a clip appended goes on right after the last one
		AudioEntry c = AudioUtilities.createAudioEntry(f, "four");
		track.addAudioEntry(c);
		assertEquals(3.0, c.getStartTime(), 1e-9);
		assertEquals(1.0, c.getDuration(), 1e-3);
		assertSame(c, track.getChildAt(2));
		// a file no toolkit can read is refused, whatever its suffix
		File bad = new File(f.getParentFile(), "bad.wav");
		Files.write(bad.toPath(), "not a sound".getBytes());
		assertNull(AudioUtilities.createAudioEntry(bad, "bad"));
	}

	@Test
	void cutAndUndoRestoresTheFile() throws Exception {
		File f = quarters();
		AudioEntry e = AudioUtilities.createAudioEntry(f, "quarters");
		e.setStartTime(10);
		DocumentEditor doc = new DocumentEditor(null, "test");
		ActionManager am = doc.getActionManager();

		// a cut running past the entry's end (10.75 + 0.5 > 11) is refused
		assertThrows(InvalidPlacementException.class,
				() -> new ChangeFileAudioEntryAction(doc, e, ChangeFileAudioEntryAction.TYPE_CUT, 10.75, 0.5));

		// cutting the two middle quarters leaves the first and the last
		am.perform(new ChangeFileAudioEntryAction(doc, e, ChangeFileAudioEntryAction.TYPE_CUT, 10.25, 0.5));
		assertNotEquals(f, e.getFile());
		assertEquals(0.5, e.getNaturalDuration(), 1e-3);
		assertEquals(0.5, e.getDuration(), 1e-3);
		assertEquals(1000, sampleAt(e.getFile(), 0.1));
		assertEquals(4000, sampleAt(e.getFile(), 0.3));

		am.undo();
		assertSame(f, e.getFile());
		assertEquals(1.0, e.getDuration(), 1e-3);
		assertEquals(10, e.getStartTime(), 1e-9);
		assertEquals(3000, sampleAt(e.getFile(), 0.6));
	}

	@Test
	void quickTimeToolkitPlaysLateAndEditedEntries() throws Exception {
		QTAudioToolkit qt = new QTAudioToolkit();
		final AudioEntry e = qt.createAudioEntry(quarters(), "quarters");
		assertEquals(1.0, qt.getNaturalDuration(e), 1e-3);
		// a cut is heard by the next playback
		qt.deleteClip(e, 0.25, 0.5);
		assertEquals(0.5, qt.getNaturalDuration(e), 1e-3);
		// a track time that has already passed the entry's end plays nothing and returns
		assertTimeoutPreemptively(Duration.ofSeconds(5),
				() -> assertTrue(qt.play(e, true, System.currentTimeMillis() - 5000, e.getDuration())));
	}

	@Test
	void playbackBarShownLateFollowsItsMovie() throws Exception {
		final Movie movie = Movie.fromFile(OpenMovieFile.asRead(new QTFile(quarters())));
		final QTControllerTimeline bar = new QTControllerTimeline(movie);
		Thread.sleep(350); // a few updates go by before the bar is shown
		final JFrame frame = new JFrame();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getContentPane().add(bar);
				frame.pack();
				frame.setVisible(true);
			}
		});
		try {
			movie.setTimeValue(movie.getDuration() / 2);
			Thread.sleep(350);
			assertEquals(50, bar.timeline.getIndex());
		} finally {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame.dispose();
				}
			});
		}
	}
}
