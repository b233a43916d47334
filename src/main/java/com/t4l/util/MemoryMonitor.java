package com.t4l.util;

/**
 * Watches the heap from a background daemon thread and warns on the error stream
 * when less than a tenth of the maximum heap is left, asking the collector to run.
 */
public class MemoryMonitor {
	private static Thread thread;

	/** Starts the watcher once; returns at once. */
	public static synchronized void initialize() {
		if (thread!=null) return;
		thread = new Thread("MemoryMonitor") {
			public void run() {
				boolean low = false;
				Runtime r = Runtime.getRuntime();
				while (true) {
					// Heap still obtainable; e.g. max 1024 MB, total 800, free 100 gives 324 MB,
					// below the 102 MB tenth only when nearly full.
					long free = r.maxMemory()-r.totalMemory()+r.freeMemory();
					if (free<r.maxMemory()/10) {
						// Warns once per low spell; low resets when memory recovers, so a later
						// spell warns again.
						if (!low) System.err.println("MemoryMonitor: low memory, "+(free>>20)+" MB of "+(r.maxMemory()>>20)+" MB left.");
						low = true;
						System.gc();
					}
					else {
						low = false;
					}
					try {
						Thread.sleep(5000);
					}
					catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// A daemon thread does not keep the JVM running.
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
