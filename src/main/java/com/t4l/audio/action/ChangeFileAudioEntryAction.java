/*
 * An undoable action that changes the audio behind one AudioEntry. REPLACE restores the entry's
 * original file; CUT deletes a span; CROP keeps only the span. The constructors check the span and
 * record the entry's playback rate. doWork saves the entry's file, start and duration before
 * editing, and undoWork puts those back.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.InvalidPlacementException;
import com.t4l.doc.DocumentEditor;

import java.io.File;

public class ChangeFileAudioEntryAction extends Action {
	public static final int TYPE_CUT = 0;
	public static final int TYPE_CROP = 1;
	public static final int TYPE_REPLACE = 2;
	final int type;
	double startTime;
	double duration;

	double oldStartTime;
	double oldDuration;
	double oldNaturalDuration;
	File oldFile;

	float rate;
	
	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry e) throws LockedException{
		super(docEditor, new Object[] { e });
		// The check compares references, so it rejects the entry only when getFile returns the
		// very same object as getOriginalFile.
		if(e.getFile()==e.getOriginalFile()){
			throw new IllegalArgumentException("This entry is already set to its original state."); //$NON-NLS-1$
		}
		this.type = TYPE_REPLACE;
	}


	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry e, int type, double startTime, double duration) throws LockedException, InvalidPlacementException {
		super(docEditor, new Object[] { e });
		this.startTime = startTime;
		this.type = type;
		// can't cut more than the file holds
		duration = Math.min(duration, e.getNaturalDuration());
		this.duration = duration;
		// Ratio of played length to file length; for example, an entry lasting 10 over a 5-long
		// file gives 2.0.
		this.rate = (float) (e.getDuration() / e.getNaturalDuration());

		// The span must lie within the entry: from its start to the end of its file.
		if(!(startTime >= e.getStartTime() &&
				startTime + duration <= e.getStartTime() + e.getNaturalDuration())) {
			// Example: an entry starting at 10 with natural duration 8 accepts a span from 12
			// lasting 3 (ends at 15 ≤ 18) but rejects one from 16 lasting 4 (ends at 20).
			System.err.println("startTime = " + startTime); //$NON-NLS-1$
			System.err.println("duration = " + duration); //$NON-NLS-1$
			System.err.println("e.getStartTime() = " + e.getStartTime()); //$NON-NLS-1$
			System.err.println("e.getStartTime()+e.getNaturalDuration() = " + (e.getStartTime() + e.getNaturalDuration())); //$NON-NLS-1$
			throw new InvalidPlacementException("Illegal attempt to cut data from an audio file: bounds out of range."); //$NON-NLS-1$
		}
	}

	/**
	 * Never merges with an earlier action, so each change is its own undo step.
	 */
	protected boolean concatenateAfter(Action earlierAction) {
		return false;
	}


	protected void doWork() throws Exception {
		this.setSelectionAfterAction(this.getSelectionBeforeAction());

		AudioEntry e = (AudioEntry) this.getChangedObjects()[0];

		// remember the old state for undo:
		oldStartTime = e.getStartTime();
		oldDuration = e.getDuration();
		oldNaturalDuration = e.getNaturalDuration();
		oldFile = e.getFile();		

		if(type==TYPE_REPLACE){
			e.restore();
		}
		else {
			if(type==TYPE_CUT){
				// Converts the absolute start to an offset inside the entry; start 12 on an entry
				// at 10 gives offset 2.
				e.deleteClip(startTime - e.getStartTime(), duration);
			}
			else {
				// CROP, and any type value other than CUT or REPLACE, takes this branch.
				e.deleteClipSurroundings(startTime - e.getStartTime(), duration);
			}
			// keep the playback rate the entry had before the change:
			e.setDuration(rate * e.getNaturalDuration());
		}
	}	

	public boolean isVisual() {
		return false;
	}

	protected void undoWork() throws Exception {
		AudioEntry e = (AudioEntry) this.getChangedObjects()[0];
		// Reapplies the file, start and duration saved by doWork.
		e.setFile(oldFile);
		e.setStartTime(oldStartTime);
		e.setDuration(oldDuration);
	}
}
