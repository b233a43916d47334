package com.t4l.swing.timeline;

import javax.swing.tree.TreeNode;

/** A timeline track whose children are timed items (times in seconds) that can be moved and resized. */
public interface MutableTimelineTrack extends TreeNode {
	/**
	 * In seconds, as are all times of this track.
	 */
	public double getStartTimeOfChild(int childIndex);

	public double getDurationOfChild(int childIndex);

	/** Moves and resizes a child; false if it would overlap another. */
	public boolean setTime(int childIndex, double newStartTime, double newDuration);
}
