package com.t4l.job;

/** A unit of background work, run by a JobManager. */
public abstract class Job implements Runnable {

	/**
	 * A throw here is logged by the JobManager, which goes on with the next job.
	 */
	public abstract void run();

	/** Jobs of higher priority run first; the default is 5, housekeeping jobs use 0. */
	public int getPriority() {
		return 5;
	}
}
