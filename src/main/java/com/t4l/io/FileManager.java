package com.t4l.io;

import com.t4l.error.ErrorManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Temp files in java.io.tmpdir. Once initialized, every temp file is listed in a log, so files a
 * crashed (or still locked) session left behind are deleted at the next start.
 */
public class FileManager {
	private static final File TEMP = new File(System.getProperty("java.io.tmpdir")).getAbsoluteFile();
	private static RandomAccessFile log;

	/**
	 * Deletes the temp files listed in the log logName (in the temp folder) by an earlier session,
	 * then lists this session's files there. If another running session holds the log, nothing is
	 * deleted or logged.
	 */
	public static synchronized void initialize(String logName) {
		try {
			RandomAccessFile raf = new RandomAccessFile(new File(TEMP, logName), "rw");
			// tryLock returns null when another process holds the lock; that session's files are
			// still in use, so they must not be deleted.
			if (raf.getChannel().tryLock() == null) {
				raf.close();
				return;
			}
			for (String s = raf.readLine(); s != null; s = raf.readLine()) {
				// readLine turns each byte into one char, so ISO-8859-1 gets the bytes back before
				// the UTF-8 the paths were written in is decoded. Example: é, written as two
				// bytes, comes back as two chars.
				File f = new File(new String(s.getBytes("ISO-8859-1"), "UTF-8"));
				// Only files directly in the temp folder are deleted, whatever else the log holds.
				if (isTempFile(f))
					f.delete();
			}
			// raf stays open and locked for the whole session; the lock is what tells another
			// start this session is alive.
			raf.setLength(0);
			log = raf;
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/** Creates a new empty temp file, deleted on exit. */
	public static File createTempFile() throws IOException {
		return createTempFile(null, null, null, true);
	}

	/**
	 * Creates a new empty file with a unique name made of prefix and suffix.
	 * 
	 * @param dir the folder, or null for the temp folder
	 * @param prefix the start of the name; may be null or short. With no suffix, an extension in the
	 *            prefix ("ab.png") stays at the end.
	 * @param suffix the extension, with or without the dot; may be null or empty
	 * @param deleteOnExit whether the file is deleted when the program ends
	 */
	public static File createTempFile(File dir, String prefix, String suffix, boolean deleteOnExit) throws IOException {
		if (prefix == null)
			prefix = "temp";
		if (suffix != null && suffix.startsWith("."))
			suffix = suffix.substring(1);
		if (suffix == null || suffix.length() == 0) {
			int i = prefix.lastIndexOf('.');
			// i > 0 so a leading dot is not taken as an extension. Example: "ab.png" gives prefix
			// "ab" and suffix "png".
			suffix = i > 0 ? prefix.substring(i + 1) : "tmp";
			if (i > 0)
				prefix = prefix.substring(0, i);
		}
		// File.createTempFile needs a prefix of at least three characters; "ab" becomes "ab_".
		while (prefix.length() < 3)
			prefix += "_";
		File f = File.createTempFile(prefix, "." + suffix, dir == null ? TEMP : dir);
		if (deleteOnExit)
			f.deleteOnExit();
		// Appending under the class lock keeps lines from two threads apart; seeking to the end
		// each time appends wherever the file pointer was left.
		synchronized (FileManager.class) {
			if (log != null) {
				log.seek(log.length());
				log.write((f.getAbsolutePath() + "\n").getBytes("UTF-8"));
			}
		}
		return f;
	}

	/** Whether f lies directly in the temp folder. */
	public static boolean isTempFile(File f) {
		// Both sides are absolute, so a relative path still matches; symbolic links are not
		// resolved.
		return TEMP.equals(f.getAbsoluteFile().getParentFile());
	}
}
