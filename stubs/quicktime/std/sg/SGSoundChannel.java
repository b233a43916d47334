/*
 * Stand-in for QuickTime for Java (no native engine here): the sound channel of a grabber.
 */
package quicktime.std.sg;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import quicktime.QTException;

/** A microphone that hears a 440 Hz tone; a recording is written as a WAV file. */
public class SGSoundChannel extends SGChannel {
	private float volume = 1;

	public SGSoundChannel(SequenceGrabber sg) throws QTException {
		super(sg, "Test Tone Microphone");
	}

	public void setVolume(float v) throws QTException {
		volume = v;
	}

	/** Writes the tone, as long as the recording, to the grabber's output file (22.05 kHz, 16-bit mono). */
	void recorded(long millis) throws QTException {
		if (grabber.output == null)
			return;
		int n = (int) (22050 * millis / 1000);
		byte[] b = new byte[2 * n];
		for (int i = 0; i < n; i++) {
			int s = (int) (volume * 16000 * Math.sin(2 * Math.PI * 440 * i / 22050));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		AudioFormat f = new AudioFormat(22050, 16, 1, true, false);
		try {
			// QuickTime writes a movie file here; this stub writes WAV.
			AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), f, n),
					AudioFileFormat.Type.WAVE, grabber.output);
		} catch (IOException e) {
			throw new QTException(-36);
		}
	}
}
