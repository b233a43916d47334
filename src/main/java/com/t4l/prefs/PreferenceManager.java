package com.t4l.prefs;

import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A table of preferences kept as Strings, read from and written to a PreferenceStorageHandler.
 * The static managers are the application's stores, set up by initialize().
 */
public class PreferenceManager {
	public static boolean debugging = false;
	/** The user's preferences (may follow the user across machines), this machine's, and the hidden store (may be null). */
	public static PreferenceManager roaming, nonroaming, hidden;
	/**
	 * Guarded by the synchronized initialize.
	 */
	private static boolean hooked;

	Properties data;
	PreferenceStorageHandler handler;
	/** Consulted for keys missing here. */
	PreferenceManager backup;
	boolean dirty;

	/** A manager over a live table, without storage. */
	public PreferenceManager(String name, Properties data) {
		// The table is used as given, not copied.
		this.data = data;
	}
	PreferenceManager(String name, PreferenceStorageHandler handler) {
		this(name, new Properties());
		this.handler = handler;
		try {
			// A failed load is logged and leaves an empty table, so the defaults apply.
			if (handler!=null) data.putAll(handler.load());
		}
		catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Opens the roaming and non-roaming stores under prefsFileName and, unless hiddenFileName is null,
	 * the hidden store. Changed roaming and non-roaming values are saved when the program exits.
	 */
	public static synchronized void initialize(String prefsFileName, String hiddenFileName) {
		// Both stores use one file name. The roaming flag tells FilePreferenceHandler which one is
		// meant.
		roaming = create(prefsFileName, true, true);
		nonroaming = create(prefsFileName, false, true);
		hidden = hiddenFileName==null ? null : create(hiddenFileName, false, false);
		// The hook is added only once even if initialize runs again. It reads the static fields at
		// exit, so it saves the latest managers.
		if (!hooked) {
			hooked = true;
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					// The hidden store is never saved here.
					if (roaming.dirty) roaming.save();
					if (nonroaming.dirty) nonroaming.save();
				}
			});
		}
	}
	private static PreferenceManager create(String fileName, boolean roaming, boolean output) {
		PreferenceStorageHandler h = null;
		try {
			// If this fails, the manager keeps its values in memory only: save does nothing and
			// canWrite is false.
			h = new FilePreferenceHandler(fileName, roaming, output, true);
		}
		catch (Exception e) {
			// without a file the values live only in memory
			ErrorManager.println(e);
		}
		return new PreferenceManager(fileName, h);
	}

	public void addBackup(PreferenceManager m) {
		backup = m;
	}
	public Properties getData() {
		return data;
	}
	public boolean canWrite() {
		return handler!=null && handler.canWrite();
	}
	/** Writes the table through the handler; failures are logged. */
	public void save() {
		if (handler==null) return;
		try {
			handler.save(data);
			// Cleared only after a successful write, so a failed save is tried again at exit.
			dirty = false;
		}
		catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	String get(String key) {
		String s = data.getProperty(key);
		// The backup is asked only when the key is absent here, and it may have a backup of its
		// own.
		return s==null && backup!=null ? backup.get(key) : s;
	}
	/** Stores value.toString(), or removes the key for null. */
	void put(String key, Object value) {
		if (value==null) data.remove(key);
		else data.setProperty(key, value.toString());
		// Set even when the value is unchanged.
		dirty = true;
	}
	/** The comma-separated ints stored under key, or null if absent or malformed. */
	int[] getInts(String key, int n) {
		String s = get(key);
		if (s==null) return null;
		StringTokenizer st = new StringTokenizer(s, ",");
		// The count must match exactly: "1,2,3" read as a Dimension gives null, so the default is
		// used. Empty tokens are skipped, so "1,,2" counts as two.
		if (st.countTokens()!=n) return null;
		int[] r = new int[n];
		try {
			// Spaces around numbers are allowed: "10, 20" reads as {10, 20}.
			for (int i=0; i<n; i++) r[i] = Integer.parseInt(st.nextToken().trim());
		}
		catch (NumberFormatException e) {
			return null;
		}
		return r;
	}

	public String getString(String key, String def) {
		String s = get(key);
		return s==null ? def : s;
	}
	public void setString(String key, String value) {
		put(key, value);
	}
	public boolean getBoolean(String key, boolean def) {
		String s = get(key);
		// Any stored text other than "true" (in any case) reads as false, not as def.
		return s==null ? def : Boolean.valueOf(s.trim()).booleanValue();
	}
	public void setBoolean(String key, boolean value) {
		put(key, String.valueOf(value));
	}
	public int getInt(String key, int def) {
		try {
			// An absent key makes get return null. The exception that follows is caught and def
			// returned, as for malformed text.
			return Integer.parseInt(get(key).trim());
		}
		catch (Exception e) {
			return def;
		}
	}
	public void setInt(String key, int value) {
		put(key, String.valueOf(value));
	}
	public float getFloat(String key, float def) {
		try {
			return Float.parseFloat(get(key).trim());
		}
		catch (Exception e) {
			return def;
		}
	}
	public void setFloat(String key, float value) {
		put(key, String.valueOf(value));
	}
	/** Dates are stored as milliseconds since 1970. */
	public Date getDate(String key, Date def) {
		try {
			return new Date(Long.parseLong(get(key).trim()));
		}
		catch (Exception e) {
			return def;
		}
	}
	public void setDate(String key, Date value) {
		// A null date removes the key.
		put(key, value==null ? null : String.valueOf(value.getTime()));
	}
	/** Rectangles are stored as "x,y,width,height". */
	public Rectangle getRectangle(String key, Rectangle def) {
		int[] i = getInts(key, 4);
		return i==null ? def : new Rectangle(i[0], i[1], i[2], i[3]);
	}
	public void setRectangle(String key, Rectangle r) {
		// Rectangle(10,20,300,200) is stored as "10,20,300,200".
		put(key, r==null ? null : r.x+","+r.y+","+r.width+","+r.height);
	}
	/** Dimensions are stored as "width,height". */
	public Dimension getDimension(String key, Dimension def) {
		int[] i = getInts(key, 2);
		return i==null ? def : new Dimension(i[0], i[1]);
	}
	public void setDimension(String key, Dimension d) {
		put(key, d==null ? null : d.width+","+d.height);
	}

	/** Every entry whose key starts with prefix+".", keys in full. */
	public Properties getFamily(String prefix) {
		Properties p = new Properties();
		// The dot keeps "ftp" from matching "ftpx.a"; it still matches "ftp.host".
		prefix += ".";
		// Only this table is searched, not the backup.
		for (Iterator i = data.keySet().iterator(); i.hasNext();) {
			String k = (String)i.next();
			if (k.startsWith(prefix)) p.setProperty(k, data.getProperty(k));
		}
		return p;
	}
	public void deleteFamily(String prefix) {
		prefix += ".";
		for (Iterator i = data.keySet().iterator(); i.hasNext();) {
			if (((String)i.next()).startsWith(prefix)) {
				// Removed through the iterator, which removes the entry from data itself.
				i.remove();
				dirty = true;
			}
		}
	}
}
