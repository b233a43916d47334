/*
 * Stand-in for QuickTime for Java (no native engine here): the samples of a track.
 */
package quicktime.std.movies.media;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import quicktime.QTObject;

/**
 * The samples of one track, held in memory in the media's own time scale. Samples of media with
 * unit bytes (sound: bytes per frame) can be cut at any time unit; others (a video frame) are
 * whole and only get shorter. A null sample is a gap.
 */
public class Media extends QTObject implements Cloneable {
	/** The handler type, e.g. 'soun'. */
	int type;
	int scale;
	int unit;
	private Vector data = new Vector(), durs = new Vector();

	Media(int type, int scale, int unit) {
		this.type = type;
		this.scale = scale;
		this.unit = unit;
	}

	/** The handler of this media. */
	public static class HandlerInfo {
		public int subType;
	}

	public HandlerInfo getHandlerDescription() {
		HandlerInfo h = new HandlerInfo();
		h.subType = type;
		return h;
	}

	public int getTimeScale() {
		return scale;
	}

	public int getDuration() {
		int d = 0;
		for (int i = 0; i < durs.size(); i++)
			d += ((Integer) durs.get(i)).intValue();
		return d;
	}

	/** Appends a sample lasting dur media units. */
	public void add(byte[] d, int dur) {
		data.add(d);
		durs.add(new Integer(dur));
	}

	public int getSampleCount() {
		return data.size();
	}

	/** The bytes of sample i (from 0); null for a gap. */
	public byte[] getSample(int i) {
		return (byte[]) data.get(i);
	}

	/** The length of sample i in media time units. */
	public int getSampleDuration(int i) {
		return ((Integer) durs.get(i)).intValue();
	}

	/** A new media of the same kind holding [from, to), padded with a gap to that length. */
	public Media copy(int from, int to) {
		Media m = blank();
		slice(m, from, to);
		if (m.getDuration() < to - from)
			m.add(null, to - from - m.getDuration());
		return m;
	}

	/** Removes [from, to); later samples move up. */
	public void delete(int from, int to) {
		Media m = blank();
		slice(m, 0, from);
		slice(m, to, Integer.MAX_VALUE);
		data = m.data;
		durs = m.durs;
	}

	/** Inserts the samples of src at time at, after a gap if at lies past the end. */
	public void insert(int at, Media src) {
		Media m = blank();
		slice(m, 0, at);
		if (at > m.getDuration())
			m.add(null, at - m.getDuration());
		m.data.addAll(src.data);
		m.durs.addAll(src.durs);
		slice(m, at, Integer.MAX_VALUE);
		data = m.data;
		durs = m.durs;
	}

	/** Appends to m the samples of [from, to), cutting the ones at the edges. */
	private void slice(Media m, int from, int to) {
		int t = 0;
		for (int i = 0; i < durs.size() && t < to; i++) {
			byte[] d = (byte[]) data.get(i);
			int n = ((Integer) durs.get(i)).intValue(), a = Math.max(from - t, 0), b = Math.min(to - t, n);
			if (b > a) {
				if (unit > 0 && d != null && (a > 0 || b < n)) {
					byte[] c = new byte[(b - a) * unit];
					System.arraycopy(d, a * unit, c, 0, c.length);
					d = c;
				}
				m.add(d, b - a);
			}
			t += n;
		}
	}

	private Media blank() {
		try {
			Media m = (Media) clone();
			m.data = new Vector();
			m.durs = new Vector();
			return m;
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
	}

	/** True if samples of m can go into this media as they are. */
	public boolean like(Media m) throws IOException {
		return getClass() == m.getClass() && type == m.type && scale == m.scale && unit == m.unit
				&& Arrays.equals(desc(), m.desc());
	}

	private byte[] desc() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		writeDesc(new DataOutputStream(b));
		return b.toByteArray();
	}

	void writeDesc(DataOutputStream out) throws IOException {
	}

	void readDesc(DataInputStream in) throws IOException {
	}

	/** Writes the media in the stand-in's own form. */
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(type);
		out.writeInt(scale);
		out.writeInt(unit);
		writeDesc(out);
		out.writeInt(durs.size());
		for (int i = 0; i < durs.size(); i++) {
			byte[] d = (byte[]) data.get(i);
			out.writeInt(((Integer) durs.get(i)).intValue());
			out.writeInt(d == null ? -1 : d.length);
			if (d != null)
				out.write(d);
		}
	}

	/** Reads what write wrote. */
	public static Media read(DataInputStream in) throws IOException {
		int t = in.readInt(), s = in.readInt(), u = in.readInt();
		// 'soun', 'vide', 'musi'
		Media m = t == 1936684398 ? new SoundMedia(null) : t == 1986618469 ? new VideoMedia(s, null)
				: t == 1836413801 ? (Media) new MusicMedia(s) : new GenericMedia(t, s);
		m.scale = s;
		m.unit = u;
		m.readDesc(in);
		for (int n = in.readInt(); n > 0; n--) {
			int dur = in.readInt(), len = in.readInt();
			byte[] d = null;
			if (len >= 0)
				in.readFully(d = new byte[len]);
			m.add(d, dur);
		}
		return m;
	}
}
