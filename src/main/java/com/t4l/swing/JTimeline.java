package com.t4l.swing;

import com.t4l.swing.timeline.MutableTimelineTrack;

/** Placement rules for timeline tracks. */
public class JTimeline {
	/**
	 * Whether child may occupy [start, start+duration] on the track without overlapping any other
	 * child and without starting before 0. Ends may touch.
	 */
	public static boolean proofInsertion(MutableTimelineTrack track, Object child, double start, double duration) {
		if (start < 0)
			return false;
		for (int i = 0; i < track.getChildCount(); i++) {
			// Skipping the child itself lets a child be moved without its old place blocking it.
			if (track.getChildAt(i) == child)
				continue;
			double s = track.getStartTimeOfChild(i);
			// Strict comparisons mean intervals that only touch, such as [0,2] and [2,3], do not
			// overlap.
			if (s < start + duration && start < s + track.getDurationOfChild(i))
				return false;
		}
		return true;
	}
}
