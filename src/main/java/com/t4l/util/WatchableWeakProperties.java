package com.t4l.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Hashtable;

/**
 * A synchronized table whose values are held weakly: once nothing else uses a value it may be
 * collected, and get then returns null. Entries of collected values are dropped.
 */
public class WatchableWeakProperties {
	Hashtable table = new Hashtable();
	ReferenceQueue queue = new ReferenceQueue();

	static class Ref extends WeakReference {
		Object key;
		Ref(Object key, Object value, ReferenceQueue q) {
			super(value, q);
			// The key is kept so purge can find the entry once the value is gone.
			this.key = key;
		}
	}
	public synchronized Object get(Object key) {
		// Each call purges first, so collected entries go without a thread of their own.
		purge();
		return value((Reference)table.get(key));
	}
	public synchronized Object put(Object key, Object value) {
		purge();
		return value((Reference)table.put(key, new Ref(key, value, queue)));
	}
	public synchronized Object remove(Object key) {
		purge();
		return value((Reference)table.remove(key));
	}
	static Object value(Reference r) {
		return r==null ? null : r.get();
	}
	/** Drops the entries whose values were collected. */
	void purge() {
		Ref r;
		while ((r = (Ref)queue.poll())!=null) {
			// Removes only if the entry still holds this Ref; a later put for the same key stays.
			if (table.get(r.key)==r) table.remove(r.key);
		}
	}
}
