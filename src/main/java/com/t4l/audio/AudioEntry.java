package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * A timed clip on an AudioTrack: a sound file played from a start time for a duration (in
 * seconds), looping or not, at a volume and rate. Start, duration, looping, volume and rate are
 * node values, so they are saved with the document; the current and original files are saved as
 * resources. Edits give the entry a new file; restore() goes back to the original one.
 */
public class AudioEntry extends VectorSelectableNode {
	private static final long serialVersionUID = 1L;

	File file, originalFile;

	/** The file naturalDuration was measured for. */
	private transient File measuredFile;
	private transient double naturalDuration;

	/** An entry lasting as long as the file. */
	public AudioEntry(double startTime, File file, String name) {
		this.file = originalFile = file;
		setName(name);
		setStartTime(startTime);
		// A negative (unknown) natural duration gives a duration of 0.
		setDuration(Math.max(0, getNaturalDuration()));
	}

	/** Reads the entry from its "child" tag; resources maps resource names to URLs. */
	public AudioEntry(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		if (pm != null && pm.isCancelled())
			throw new UserCancelledException();
		loadKeys(tag, resources);
		// A missing or non-URL value leaves the field null.
		file = toFile(getValue("file"));
		originalFile = toFile(getValue("original"));
		// an unedited entry keeps one File object, so getFile()==getOriginalFile()
		if (originalFile == null || originalFile.equals(file))
			originalFile = file;
	}

	private static File toFile(Object url) {
		// URL.getFile() gives the path part, which is used as the file path as it stands.
		return url instanceof URL ? new File(((URL) url).getFile()) : null;
	}

	private static URL toURL(File f) {
		try {
			return f.toURL();
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	public void writeXML(PrintWriter out, ResourceManager rm) {
		// Both files are put into the node values just before super writes them, so the saved
		// document always has the current files.
		setValue("file", toURL(file), true);
		setValue("original", toURL(originalFile), true);
		super.writeXML(out, rm);
	}

	public String getXMLObjectType() {
		return "audio";
	}

	public boolean getAllowsChildren() {
		return false;
	}

	private double get(String key, double def) {
		Object v = getValue(key);
		return v instanceof Number ? ((Number) v).doubleValue() : def;
	}

	public double getStartTime() {
		return get("start", 0);
	}

	public void setStartTime(double t) {
		setValue("start", new Double(t), false);
	}

	/** The time the entry lasts on the track. */
	public double getDuration() {
		return get("duration", 0);
	}

	public void setDuration(double d) {
		setValue("duration", new Double(d), false);
	}

	public boolean isLooping() {
		// Only a stored Boolean.TRUE counts, so a missing value means not looping.
		return Boolean.TRUE.equals(getValue("looping"));
	}

	public void setLooping(boolean b) {
		setValue("looping", Boolean.valueOf(b), false);
	}

	/** From 0 to 1 (the value "volume"). */
	public float getVolume() {
		// 1 when no volume is stored.
		return (float) get("volume", 1);
	}

	/** Seconds of the file played per second of the track. */
	public double getRate() {
		return get("rate", 1);
	}

	public File getFile() {
		return file;
	}

	public void setFile(File f) {
		file = f;
	}

	public File getOriginalFile() {
		return originalFile;
	}

	/** The length of the current file, measured again after the file changes; -1 if unknown. */
	public double getNaturalDuration() {
		// Compared by identity, so the length is measured again for a new File object even if its
		// path is the same. The cache is transient, so it is measured again after deserialization.
		if (measuredFile != file) {
			naturalDuration = AudioUtilities.getNaturalDuration(this);
			measuredFile = file;
		}
		return naturalDuration;
	}

	public void stop() {
		AudioUtilities.stop(this);
	}

	/** "sound", "music" or "unknown". */
	public String getDataType() {
		return AudioUtilities.getDataType(this);
	}

	/** Removes duration seconds at start (relative to the entry) from the sound. */
	public void deleteClip(double start, double duration) throws Exception {
		// Each edit gives the entry a new file and leaves originalFile untouched, so restore()
		// undoes all of the edits at once.
		if (!AudioUtilities.deleteClip(this, start, duration))
			throw new IOException("No audio toolkit could edit \"" + file.getName() + "\".");
	}

	/** Keeps only [start, start+duration]: the tail is removed first so start stays valid. */
	public void deleteClipSurroundings(double start, double duration) throws Exception {
		// The natural duration is read before the first delete. For example, keeping [2, 5] of a
		// 10 s file deletes from 5 s to the end, then [0, 2], which leaves 3 s.
		deleteClip(start + duration, getNaturalDuration());
		deleteClip(0, start);
	}

	/** Goes back to the original file. */
	public void restore() {
		// The next getNaturalDuration() measures the original file again.
		setFile(originalFile);
	}
}
