package com.t4l.job;

/** Sleeps, so that the jobs queued after it start later. */
public class SleepJob extends Job {

	private final long millis;

	public SleepJob(long millis) {
		this.millis = millis;
	}

	public void run() {
		try {
			// An interrupt ends the sleep early, and the worker moves on.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
