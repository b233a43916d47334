package com.t4l.event;

import javax.swing.event.ChangeEvent;

/** A change event that tells how far an operation has got, as a fraction from 0 to 1. */
public class ProgressEvent extends ChangeEvent {

	private final double progress;

	/** The operation has finished: the progress is 1. */
	public ProgressEvent(Object source) {
		this(source, 1);
	}

	/**
	 * progress is kept as given; nothing here holds it to the 0 to 1 range.
	 */
	public ProgressEvent(Object source, double progress) {
		super(source);
		this.progress = progress;
	}

	public double getProgress() {
		return progress;
	}
}
