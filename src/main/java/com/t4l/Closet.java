package com.t4l;

import java.lang.ref.SoftReference;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A thread-safe store of scratch arrays and short-lived cached objects. Arrays handed back are
 * reused by later requests of the same length; entries are dropped after their keep time, and
 * arrays also when memory runs short.
 */
public class Closet {

	/** Arrays kept at most, oldest dropped first. */
	private static final int POOL_SIZE = 16;
	/** Keep time of int arrays handed back. */
	private static final long KEEP_MILLIS = 30000L;

	/**
	 * Oldest entry at index 0; give() evicts from there.
	 */
	private static final Vector pool = new Vector();
	private static final Hashtable cache = new Hashtable();

	/** A stored value (or a SoftReference to it) and when it expires. */
	private static class Entry {
		Object value;
		long expires;

		Entry(Object value, long keepMillis) {
			this.value = value;
			expires = System.currentTimeMillis() + keepMillis;
		}

		Object get() {
			// An expired entry reads as null, the same as one the collector has cleared.
			if (expires < System.currentTimeMillis()) {
				return null;
			}
			return value instanceof SoftReference ? ((SoftReference) value).get() : value;
		}
	}

	/** An int array of exactly length elements; its contents are not cleared. */
	public static int[] getIntArray(int length) {
		// The contents are whatever an earlier user left in it.
		int[] a = (int[]) take(int[].class, length);
		return a != null ? a : new int[length];
	}

	public static void putIntArray(int[] a) {
		give(a, KEEP_MILLIS);
	}

	/** A byte array of exactly length elements; its contents are not cleared. */
	public static byte[] getByteArray(int length) {
		byte[] a = (byte[]) take(byte[].class, length);
		return a != null ? a : new byte[length];
	}

	public static void putByteArray(byte[] a, long keepMillis) {
		give(a, keepMillis);
	}

	private static synchronized Object take(Class type, int length) {
		// Searches newest first, removing dead entries met on the way; a hit leaves the pool, so
		// no two callers get the same array.
		for (int i = pool.size() - 1; i >= 0; i--) {
			Object a = ((Entry) pool.get(i)).get();
			if (a == null) {
				pool.remove(i);
			} else if (a.getClass() == type && Array.getLength(a) == length) {
				pool.remove(i);
				return a;
			}
		}
		return null;
	}

	private static synchronized void give(Object a, long keepMillis) {
		// At POOL_SIZE the oldest entry is dropped before the new one goes in.
		if (pool.size() >= POOL_SIZE) {
			pool.remove(0);
		}
		// Held softly, so the collector may reclaim a pooled array before its keep time ends.
		pool.add(new Entry(new SoftReference(a), keepMillis));
	}

	/** The object stored under key, or null when there is none or it has expired. */
	public static synchronized Object get(Object key) {
		Entry e = (Entry) cache.get(key);
		Object o = e == null ? null : e.get();
		if (o == null) {
			// Expired or cleared entries are removed on lookup.
			cache.remove(key);
		}
		return o;
	}

	/**
	 * Stores value under key for keepMillis from now, replacing (and so renewing) any earlier entry.
	 * A soft entry may also be dropped earlier when memory runs short.
	 */
	public static synchronized void put(Object key, Object value, long keepMillis, boolean soft) {
		// Each put first sweeps out expired and cleared entries, so dead entries do not pile up.
		for (Iterator i = cache.values().iterator(); i.hasNext();) {
			if (((Entry) i.next()).get() == null) {
				i.remove();
			}
		}
		cache.put(key, new Entry(soft ? new SoftReference(value) : value, keepMillis));
	}
}
