/*
 * Plays, measures, edits and records audio entries through Java Sound. Files are decoded into PCM
 * bytes in memory. Playback writes chunks of those bytes to a SourceDataLine on a thread of its
 * own, while deleteClip and record write new temporary WAV files. Playing and stopping share two
 * tables: lines holds each entry's current line, and stopTimes holds the time stop was last called
 * for each file, which ends any playback that began earlier, whether it is waiting or already
 * sounding. Most methods call check() first, which declines unknown suffixes.
 */
package com.t4l.audio;

import com.t4l.audio.resources.Messages;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.FileManager;
import com.t4l.swing.JIdler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeListener;

/**
 * The audio toolkit of plain Java Sound (javax.sound.sampled): plays, measures and edits WAV,
 * AIFF and AU files, and records from the microphone to WAV. Other files are declined with
 * UnsupportedOperationException.
 */
public class Java141Toolkit implements AudioToolkit {

	/**
	 * Matched in check() against the lower-cased file name.
	 */
	String[] readableTypes = new String[] { "wav", "wave", "aif", "aiff", "aifc", "au", "snd" };

	/** The line playing each entry. */
	Hashtable lines = new Hashtable();

	/** When stop() was last called for each file. */
	Hashtable stopTimes = new Hashtable();

	public String[] getReadableFileTypes() {
		return readableTypes;
	}

	/** Declines files whose suffix is not one of the readable types. */
	private void check(File file) {
		String name = file.getName().toLowerCase();
		for (int i = 0; i < readableTypes.length; i++) {
			if (name.endsWith("." + readableTypes[i]))
				return;
		}
		throw new UnsupportedOperationException();
	}

	/** Opens the file as PCM, converting other encodings (such as u-law). */
	private static AudioInputStream open(File f) throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(f);
		AudioFormat.Encoding e = in.getFormat().getEncoding();
		// Other encodings are converted to signed PCM so the bytes can be cut and written frame by
		// frame.
		if (!e.equals(AudioFormat.Encoding.PCM_SIGNED) && !e.equals(AudioFormat.Encoding.PCM_UNSIGNED))
			in = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, in);
		return in;
	}

	/** Reads the whole stream. */
	private static byte[] readAll(AudioInputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	long stopLastCalledAt(AudioEntry e) {
		// Keyed by file, so stopping one entry also ends playback of any entry that shares its
		// file. 0 means never stopped, so any playback may run.
		Long l = (Long) stopTimes.get(e.getFile());
		return l == null ? 0 : l.longValue();
	}

	public boolean play(final AudioEntry audio, final boolean block, final long startTime, final double duration)
			throws Exception {
		check(audio.getFile());
		// An unreadable file throws here, before any thread is started.
		getNaturalDuration(audio); // fails now if Java Sound cannot read the file
		final Exception[] error = new Exception[1];
		final long waitFrom = System.currentTimeMillis();
		Runnable r = new Runnable() {
			public void run() {
				// Wall-clock start of the entry; a start of 2.5 s on a track that started at T
				// gives T+2500.
				long at = (long) (audio.getStartTime() * 1000 + startTime);
				// Loops because sleep may end early or be interrupted.
				for (long t; (t = at - System.currentTimeMillis()) > 0;) {
					try {
						Thread.sleep(t);
					} catch (InterruptedException e) {
					}
				}
				// A stop after play was called cancels playback that was still waiting.
				if (waitFrom < stopLastCalledAt(audio))
					return;
				// time lost past the start is skipped
				double offset = (System.currentTimeMillis() - at) / 1000.0;
				float rate = (float) audio.getRate();
				try {
					// Lateness is turned into media time: 0.2 s late at rate 2 skips 0.4 s of
					// sound and plays up to (0.2+duration)*2.
					playClip(audio, at, offset * rate, offset * rate, (offset + duration) * rate, rate, null);
				} catch (Exception e) {
					if (!block) // a blocking call throws it to the caller instead
						ErrorManager.println(e);
					error[0] = e;
				}
			}
		};
		// A blocking call does the waiting on the caller's thread.
		if (block) {
			r.run();
			if (error[0] != null)
				throw error[0];
		} else
			new Thread(r).start();
		return true;
	}

	/**
	 * Without a listener a looping entry repeats from intervalStart until its duration has passed
	 * since systemStartMillis; the rate changes speed and pitch together.
	 */
	public boolean playClip(final AudioEntry audio, long systemStartMillis, double startTime, double intervalStart,
			double intervalStop, final float rate, final ChangeListener listener) throws Exception {
		check(audio.getFile());
		final long calledAt = System.currentTimeMillis();
		long sysStart = systemStartMillis < 0 ? calledAt : systemStartMillis;
		// Playback with a listener never loops.
		final boolean loop = listener == null && audio.isLooping();
		AudioInputStream in = open(audio.getFile());
		AudioFormat f = in.getFormat();
		final byte[] data = readAll(in);
		final int fs = f.getFrameSize();
		final float fps = f.getFrameRate();
		// Media played is limited to duration*rate; a 3 s entry at rate 2 covers at most 6 s of
		// the file.
		intervalStop = Math.min(intervalStop, audio.getDuration() * audio.getRate());
		if (audio.isLooping())
			intervalStop = Math.min(intervalStop, data.length / fs / fps);
		if (loop)
			intervalStart = 0;
		// Wraps startTime into the interval: with a 0 to 4 interval, 9 becomes 5 and then 1. The
		// b>a test stops an empty interval from looping forever.
		while (startTime > intervalStop && intervalStop > intervalStart)
			startTime -= intervalStop - intervalStart;
		final double a = intervalStart, b = intervalStop;
		// The last frame is clamped to the frames actually read.
		final long first = (long) (a * fps), last = Math.min(data.length / fs, (long) (b * fps));
		final long[] pos = { Math.max(0, (long) (startTime * fps)) };
		// frames a looping entry may still play, from the wall-clock time left
		final long[] budget = { (long) ((sysStart + 1000 * audio.getDuration() - calledAt) / 1000.0 * fps * rate) };

		// Raising both the sample and frame rates plays the same bytes faster, so rate 2 on 44100
		// Hz runs the line at 88200, twice as fast and an octave higher.
		f = new AudioFormat(f.getEncoding(), f.getSampleRate() * rate, f.getSampleSizeInBits(), f.getChannels(), fs,
				fps * rate, f.isBigEndian());
		final SourceDataLine line = AudioSystem.getSourceDataLine(f);
		// The buffer holds about 0.2 s at the scaled rate, and at least one frame.
		line.open(f, Math.max(fs, (int) (f.getFrameRate() / 5) * fs));
		if (line.isControlSupported(FloatControl.Type.MASTER_GAIN) && audio.getVolume() < 1) {
			FloatControl gain = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
			// Volume becomes decibels as 20*log10(v), so 0.5 gives about -6 dB. The 1e-5 floor
			// keeps log10 away from 0, and the result is clamped to the control's minimum.
			gain.setValue(Math.max(gain.getMinimum(), (float) (20 * Math.log10(Math.max(audio.getVolume(), 1e-5)))));
		}
		// Replaces any earlier line of this entry, so stop() acts on the newest one.
		lines.put(audio, line);
		new Thread() {
			public void run() {
				line.start();
				// About 1/20 s of frames per write, so stops and progress are checked about 20
				// times a second.
				int chunk = Math.max(1, (int) (fps * rate / 20));
				while (calledAt >= stopLastCalledAt(audio)) {
					long n = Math.min(chunk, last - pos[0]);
					if (loop)
						n = Math.min(n, budget[0]);
					if (n <= 0) {
						// Restarts at the first frame while wall-clock time is left and the
						// interval is not empty; otherwise the line is drained and playback ends.
						if (loop && budget[0] > 0 && last > first) {
							pos[0] = first;
							continue;
						}
						line.drain();
						break;
					}
					line.write(data, (int) (pos[0] * fs), (int) n * fs);
					pos[0] += n;
					budget[0] -= n;
					if (listener != null)
						listener.stateChanged(new ProgressEvent(audio, (pos[0] / fps - a) / (b - a)));
				}
				line.close();
				// A newer playClip may already have replaced this line.
				if (lines.get(audio) == line)
					lines.remove(audio);
				if (listener != null)
					listener.stateChanged(new ProgressEvent(audio));
			}
		}.start();
		return true;
	}

	/** Stops playback now, and cancels playback still waiting for its start time. */
	public boolean stop(AudioEntry audio) {
		if (audio == null)
			return false;
		// Recorded before stopping the line, so both the playing thread and any waiting play() see
		// it.
		stopTimes.put(audio.getFile(), new Long(System.currentTimeMillis()));
		SourceDataLine line = (SourceDataLine) lines.get(audio);
		if (line != null) {
			line.stop();
			// Flushing drops the buffered sound, so playback ends at once instead of after a
			// drain.
			line.flush();
		}
		check(audio.getFile());
		return true;
	}

	public boolean copyClip(AudioEntry audio, double startTime, double duration) {
		// Declines; AudioToolkit treats false as this toolkit not handling the edit.
		return false;
	}

	public boolean cutClip(AudioEntry audio, double startTime, double duration) {
		return false;
	}

	public boolean pasteClip(AudioEntry audio, double insertionPoint) {
		return false;
	}

	/** Writes the sound without [startTime, startTime+duration] to a new WAV file for the entry. */
	public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception {
		check(audio.getFile());
		AudioInputStream in = open(audio.getFile());
		AudioFormat f = in.getFormat();
		byte[] data = readAll(in);
		int fs = f.getFrameSize(), frames = data.length / fs;
		int a = (int) Math.min(frames, Math.max(0, Math.round(startTime * f.getFrameRate())));
		// a and b are clamped to 0..frames with b at least a; at 10 frames/s with 100 frames,
		// start 2 and duration 3 give a=20, b=50 and 70 frames kept.
		int b = (int) Math.min(frames, Math.max(a, Math.round((startTime + duration) * f.getFrameRate())));
		byte[] out = new byte[(frames - b + a) * fs];
		System.arraycopy(data, 0, out, 0, a * fs);
		System.arraycopy(data, b * fs, out, a * fs, (frames - b) * fs);
		// A new temporary file leaves the original untouched for restore().
		File file = FileManager.createTempFile(null, "audio", "wav", true);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(out), f, frames - b + a),
				AudioFileFormat.Type.WAVE, file);
		audio.setFile(file);
		return true;
	}

	/** Frame count over frame rate. */
	public double getNaturalDuration(AudioEntry audio) throws Exception {
		check(audio.getFile());
		AudioInputStream in = open(audio.getFile());
		long frames = in.getFrameLength();
		// A frame length of -1 means unknown, so the frames are counted by reading the whole
		// stream.
		if (frames < 0)
			frames = readAll(in).length / in.getFormat().getFrameSize();
		in.close();
		return frames / in.getFormat().getFrameRate();
	}

	public String getDataType(AudioEntry audio) {
		check(audio.getFile());
		return "sound";
	}

	public AudioEntry createAudioEntry(File file, String name) throws Exception {
		check(file);
		// Throws if Java Sound cannot parse the file.
		AudioSystem.getAudioFileFormat(file);
		return new AudioEntry(0, file, name);
	}

	/**
	 * Records from the default microphone in a modal dialog. With no microphone the error is
	 * printed and UnsupportedOperationException lets the next toolkit try.
	 */
	public AudioEntry record(JFrame host) throws Exception {
		// 16-bit mono at 44100 Hz is 88200 bytes a second, which the reader's 8820-byte buffer
		// relies on.
		final AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
		final TargetDataLine line;
		try {
			line = AudioSystem.getTargetDataLine(format);
			line.open(format);
		} catch (Exception e) {
			System.err.println("The following error occurred when I tried to initialize the sound recorder:");
			ErrorManager.println(e);
			throw new UnsupportedOperationException(e.getLocalizedMessage());
		}
		final JDialog dialog = new JDialog(host, Messages.getString("QTAudioToolkit.RecordDialogTitle"), true);
		final JTextArea text = new JTextArea(Messages.getString("QTAudioToolkit.InstructionalMessage"), 3, 24);
		final JButton recordButton = new JButton(Messages.getString("QTAudioToolkit.RecordButton"));
		final JButton cancelButton = new JButton(Messages.getString("QTAudioToolkit.CancelButton"));
		final JButton okButton = new JButton(Messages.getString("QTAudioToolkit.OKButton"));
		final JIdler spinner = new JIdler();
		final ByteArrayOutputStream recorded = new ByteArrayOutputStream();
		final Thread[] reader = new Thread[1];
		final boolean[] keep = new boolean[1];
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() != recordButton) {
					// Cancel and OK both close the dialog; only OK keeps the recording.
					keep[0] = e.getSource() == okButton;
					dialog.hide();
				} else if (reader[0] == null) {
					recorded.reset();
					line.flush();
					line.start();
					reader[0] = new Thread() {
						public void run() {
							byte[] b = new byte[8820]; // 0.1 s
							// Ends once stopRecording clears reader[0].
							while (reader[0] == this)
								recorded.write(b, 0, line.read(b, 0, b.length));
						}
					};
					reader[0].start();
					spinner.start();
					recordButton.setText(Messages.getString("QTAudioToolkit.StopButton"));
					text.setText(Messages.getString("QTAudioToolkit.MessageStop"));
					okButton.setEnabled(true);
				} else {
					stopRecording(line, reader);
					spinner.stop();
					recordButton.setText(Messages.getString("QTAudioToolkit.RecordButton"));
					text.setText(Messages.getString("Java141Toolkit.MessageRecorded"));
				}
			}
		};
		recordButton.addActionListener(listener);
		cancelButton.addActionListener(listener);
		okButton.addActionListener(listener);
		// OK is enabled only after a recording has started.
		okButton.setEnabled(false);
		text.setEditable(false);
		text.setFocusable(false);
		text.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(spinner);
		buttons.add(recordButton);
		buttons.add(cancelButton);
		buttons.add(okButton);
		dialog.getContentPane().add(text, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setResizable(false);
		dialog.pack();
		dialog.setLocationRelativeTo(host);
		// Blocks until the dialog is hidden, because it is modal.
		dialog.show();
		// closing the window counts as cancel; a recording still running ends here
		stopRecording(line, reader);
		spinner.stop();
		line.close();
		byte[] b = recorded.toByteArray();
		// An empty recording is treated like a cancel.
		if (!keep[0] || b.length == 0)
			return null;
		File file = FileManager.createTempFile(null, "capture", "wav", true);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, b.length / format.getFrameSize()),
				AudioFileFormat.Type.WAVE, file);
		return new AudioEntry(0, file, Messages.getString("QTAudioToolkit.DefaultRecordedAudioName"));
	}

	/** Stops the line and waits for the reader thread to take the last bytes. */
	private static void stopRecording(TargetDataLine line, Thread[] reader) {
		Thread t = reader[0];
		// Cleared before the line stops, so the reader leaves its loop after its current read and
		// join() returns.
		reader[0] = null;
		line.stop();
		if (t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public void shutdown() {
		// Stops every entry that still has a line in the table.
		for (Enumeration e = lines.keys(); e.hasMoreElements();)
			stop((AudioEntry) e.nextElement());
	}
}
