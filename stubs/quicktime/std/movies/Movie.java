/*
 * Stand-in for QuickTime for Java (no native engine here): a movie.
 */
package quicktime.std.movies;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.util.QTUtils;

/**
 * A movie: tracks held in memory, written to and read from files in the stand-in's own form
 * ("QTSM", time scale, tracks). While its rate is not 0 it plays by the clock: time = start time +
 * elapsed seconds * rate * time scale, and it stops at the end.
 */
public class Movie extends QTObject {
	private static final int MAGIC = 0x5154534D;

	int scale = 600;
	Vector tracks = new Vector();
	int selStart, selDur;
	boolean playSel;
	private int base;
	private float rate;
	private long since;
	private MovieProgress progress;

	Movie() {
	}

	/** Creates (or replaces) the file as an empty movie and returns that movie. */
	public static Movie createMovieFile(QTFile f, int creator, int flags) throws QTException {
		Movie m = new Movie();
		m.flatten(0, f, creator, -1, flags, -1, f.getName());
		return m;
	}

	/** Reads a movie of the stand-in's form, a sound file Java Sound reads, or a MIDI file. */
	public static Movie fromFile(OpenMovieFile f) throws QTException {
		// Unlike QuickTime, this stub reads no QuickTime movie files: only its own form, sound
		// files Java Sound reads, and MIDI files.
		File file = f.getFile();
		Movie m = new Movie();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				if (file.length() >= 12 && in.readInt() == MAGIC) {
					m.scale = in.readInt();
					for (int n = in.readInt(); n > 0; n--) {
						int w = in.readInt(), h = in.readInt();
						m.tracks.add(new Track(Media.read(in), w, h));
					}
					return m;
				}
			} finally {
				in.close();
			}
			m.tracks.add(new Track(readSound(file), 0, 0));
			return m;
		} catch (IOException e) {
			throw new QTException(-36);
		}
	}

	/** Music media of a MIDI file, or sound media of the PCM frames of a sound file; else -2048. */
	private static Media readSound(File file) throws IOException, QTException {
		try {
			long us = MidiSystem.getSequence(file).getMicrosecondLength();
			MusicMedia m = new MusicMedia(1000);
			m.add(readAll(new FileInputStream(file)), (int) (us / 1000));
			return m;
		} catch (InvalidMidiDataException e) {
		}
		try {
			AudioInputStream a = AudioSystem.getAudioInputStream(file);
			AudioFormat.Encoding e = a.getFormat().getEncoding();
			if (!e.equals(AudioFormat.Encoding.PCM_SIGNED) && !e.equals(AudioFormat.Encoding.PCM_UNSIGNED))
				a = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED, a);
			AudioFormat af = a.getFormat();
			int bits = af.getSampleSizeInBits();
			String type = af.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED) ? "raw "
					: af.isBigEndian() || bits <= 8 ? "twos" : "sowt";
			SoundMedia m = new SoundMedia(new SoundDescription(QTUtils.toOSType(type),
					af.getSampleRate(), bits, af.getChannels()));
			byte[] b = readAll(a);
			m.add(b, b.length / af.getFrameSize());
			return m;
		} catch (UnsupportedAudioFileException e) {
			throw new QTException(-2048);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		in.close();
		return out.toByteArray();
	}

	/** Writes the whole movie to the file in the stand-in's form, reporting progress. */
	public void flatten(int flags, QTFile f, int creator, int scriptTag, int createFlags, int resId,
			String resName) throws QTException {
		// All arguments but f are ignored in this stub, and the file gets the stub's own form,
		// unlike QuickTime, which writes a QuickTime movie file.
		try {
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
			try {
				out.writeInt(MAGIC);
				out.writeInt(scale);
				out.writeInt(tracks.size());
				step(0, 0);
				for (int i = 0; i < tracks.size(); i++) {
					Track t = (Track) tracks.get(i);
					out.writeInt(t.width);
					out.writeInt(t.height);
					t.media.write(out);
					step(1, (i + 1f) / tracks.size());
				}
				step(2, 1);
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			throw new QTException(-61);
		} catch (IOException e) {
			throw new QTException(-36);
		}
	}

	private void step(int msg, float done) throws QTException {
		int r = progress == null ? 0 : progress.execute(this, msg, 0, done);
		if (r != 0)
			throw new QTException(r);
	}

	public void setProgressProc(MovieProgress p) throws QTException {
		progress = p;
	}

	/** Copies [in, in+dur) of every track into the matching track of dst at dstIn (a new track if none matches). */
	public void insertSegment(Movie dst, int in, int dur, int dstIn) throws QTException {
		try {
			for (int i = 0; i < tracks.size(); i++) {
				Track s = (Track) tracks.get(i);
				int ms = s.media.getTimeScale();
				Media piece = s.media.copy(conv(in, scale, ms), conv(in + dur, scale, ms));
				Track d = i < dst.tracks.size() ? (Track) dst.tracks.get(i) : null;
				if (d == null || !d.media.like(s.media))
					dst.tracks.add(d = new Track(s.media.copy(0, 0), s.width, s.height));
				d.media.insert(conv(dstIn, dst.scale, ms), piece);
			}
		} catch (IOException e) {
			throw new StdQTException(-50);
		}
	}

	/** Adds a track playing the media from movie time 0; w and h are its picture size (0 for sound). */
	public Track addTrack(Media m, int w, int h) {
		Track t = new Track(m, w, h);
		tracks.add(t);
		return t;
	}

	/** Removes [from, from+dur) from every track. */
	void cut(int from, int dur) {
		for (int i = 0; i < tracks.size(); i++) {
			Media m = ((Track) tracks.get(i)).media;
			m.delete(conv(from, scale, m.getTimeScale()), conv(from + dur, scale, m.getTimeScale()));
		}
		base = Math.min(base, getDuration());
	}

	/** t in scale from, rounded to scale to. */
	static int conv(long t, int from, int to) {
		return (int) ((t * to + from / 2) / from);
	}

	int toMovieTime(TimeRecord t) {
		return conv(t.getValue(), t.getScale(), scale);
	}

	public int getTimeScale() throws StdQTException {
		return scale;
	}

	public int getDuration() {
		int d = 0;
		for (int i = 0; i < tracks.size(); i++) {
			Media m = ((Track) tracks.get(i)).media;
			d = Math.max(d, conv(m.getDuration(), m.getTimeScale(), scale));
		}
		return d;
	}

	public int getTrackCount() throws StdQTException {
		return tracks.size();
	}

	/** The track at a 1-based index. */
	public Track getIndTrack(int i) throws QTException {
		if (i < 1 || i > tracks.size())
			throw new StdQTException(-50);
		return (Track) tracks.get(i - 1);
	}

	/** The track of an id; ids are the 1-based indices. */
	public Track getTrack(int id) throws QTException {
		// In QuickTime, a track ID stays fixed when other tracks are removed; in this stub, it is
		// just the current index.
		return getIndTrack(id);
	}

	/** The size of the largest track picture. */
	public QDRect getBounds() throws StdQTException {
		int w = 0, h = 0;
		for (int i = 0; i < tracks.size(); i++) {
			Track t = (Track) tracks.get(i);
			w = Math.max(w, t.width);
			h = Math.max(h, t.height);
		}
		return new QDRect(w, h);
	}

	/** The current time; reaching the end (of the selection, if only that plays) stops the movie. */
	public synchronized int getTime() throws StdQTException {
		if (rate != 0) {
			long t = base + (long) ((System.currentTimeMillis() - since) * rate * scale / 1000);
			int lo = playSel ? selStart : 0, hi = playSel ? Math.min(selStart + selDur, getDuration()) : getDuration();
			if (rate > 0 ? t < hi : t > lo)
				return (int) t;
			base = rate > 0 ? hi : lo;
			rate = 0;
		}
		return base;
	}

	public synchronized void setTimeValue(int t) throws StdQTException {
		base = t;
		since = System.currentTimeMillis();
	}

	public synchronized float getRate() throws StdQTException {
		getTime();
		return rate;
	}

	public synchronized void setRate(float r) throws StdQTException {
		setTimeValue(getTime());
		rate = r;
	}

	public void start() throws StdQTException {
		setRate(1);
	}

	public void stop() throws StdQTException {
		setRate(0);
	}

	public void goToBeginning() throws StdQTException {
		setTimeValue(0);
	}

	public void goToEnd() throws StdQTException {
		setTimeValue(getDuration());
	}

	/** True at the end (at the start when playing backwards). */
	public boolean isDone() throws StdQTException {
		int t = getTime();
		return rate < 0 ? t <= 0 : t >= getDuration();
	}

	/** Nothing to load ahead: the samples are in memory. */
	public void preroll(int time, float rate) throws StdQTException {
	}

	/** There is no engine to serve an active movie; the time still runs by the clock. */
	public void setActive(boolean active) throws StdQTException {
	}
}
