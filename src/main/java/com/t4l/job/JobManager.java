package com.t4l.job;

import com.t4l.error.ErrorManager;

import java.util.Vector;

/**
 * A queue of jobs run one at a time by a low-priority daemon thread: higher priority first, in
 * the order queued among equals. A paused manager finishes the current job and then waits.
 */
public class JobManager {

	/** Housekeeping while the program runs; paused while the user types. */
	public static final JobManager background = new JobManager("Background Jobs");
	/** Work deferred from start-up. */
	public static final JobManager initializer = new JobManager("Initializer Jobs");

	private final String name;
	private final Vector queue = new Vector();
	private boolean active = true;
	private Thread worker;

	private JobManager(String name) {
		this.name = name;
	}

	/** Queues job, unless it is already waiting in the queue. */
	public synchronized void addJob(Job job) {
		// Checked with equals. A running job has left the queue, so it can be queued again.
		if (queue.contains(job)) {
			return;
		}
		int i = 0;
		// Passes every job of equal or higher priority, so equals keep the order they were queued
		// in. With priorities 5,5,0 a new 5 goes in at index 2.
		while (i < queue.size() && ((Job) queue.get(i)).getPriority() >= job.getPriority()) {
			i++;
		}
		queue.insertElementAt(job, i);
		// One worker per manager, started with the first job.
		if (worker == null) {
			worker = new Thread(new Runnable() {
				public void run() {
					while (true) {
						try {
							next().run();
						} catch (Throwable t) {
							// Throwable is caught so that one failing job cannot end the worker.
							ErrorManager.println(t);
						}
					}
				}
			}, name);
			// Daemon, so a waiting worker does not keep the program from exiting.
			worker.setDaemon(true);
			worker.setPriority(Thread.MIN_PRIORITY);
			worker.start();
		}
		notifyAll();
	}

	public synchronized boolean isActive() {
		return active;
	}

	/**
	 * Pauses or resumes the running of jobs. When wake is true a waiting worker sees the change at
	 * once, otherwise at the next addJob.
	 */
	public synchronized void setActive(boolean active, boolean wake) {
		this.active = active;
		if (wake) {
			notifyAll();
		}
	}

	/** Waits until the manager is active and has a job, then takes it. */
	private synchronized Job next() throws InterruptedException {
		// A loop, not an if: the worker may wake while still paused or with nothing queued.
		while (!active || queue.isEmpty()) {
			wait();
		}
		return (Job) queue.remove(0);
	}
}
