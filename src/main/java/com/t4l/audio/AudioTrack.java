/*
 * Holds an ordered list of audio entries as child nodes of a tree node, each placed on a timeline
 * by its start time and duration, and exposes them to a timeline editor. Entries come from an XML
 * tag, from another track by assignment, or one at a time through addAudioEntry. addAudioEntry
 * keeps a new entry from starting inside an existing one and trims it to fit the gap before the
 * next. Playback runs on a background thread that hands each entry, in start-time order, to
 * AudioUtilities. Every child is assumed to be an AudioEntry and is cast without a check.
 */
package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.doc.Assignable;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JTimeline;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class AudioTrack extends VectorSelectableNode implements Assignable,
	MutableTimelineTrack, Serializable {

    private static final long serialVersionUID = -320335927967490725L;

    /**
     * Reads the duration straight from the child at that index; getDuration below uses this for
     * the last child.
     */
    public double getDurationOfChild(int childIndex) {
	AudioEntry entry = (AudioEntry) getChildAt(childIndex);
	return entry.getDuration();
    }

    public double getStartTimeOfChild(int childIndex) {
	AudioEntry entry = (AudioEntry) getChildAt(childIndex);
	return entry.getStartTime();
    }

    public AudioTrack() {
	super();
    }

    /**
     * Reads the track's own keys first, then builds one AudioEntry per "child" tag. Parsed entries
     * go into a temporary vector and are attached with one addAll only after the loop finishes, so
     * a cancellation or a bad child type leaves the track with no entries.
     */
    public AudioTrack(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {

	loadKeys(tag, resources);

	// go through the children.
	Vector kiddos = new Vector();

	// Progress is only set for a determinate monitor, and only while the tag's offset is still
	// below the maximum.
	if (pm != null && !pm.isIndeterminate()) {
	    // try to load the tag's offset into the monitor...
	    int offset = XMLTag.getOffsetFromRoot(tag);
	    if (offset < pm.getMaximum())
		pm.setProgress(offset);
	}

	for (int i = 0; i < tag.getTagCount(); i++) {
	    if (pm != null && pm.isCancelled())
		throw new UserCancelledException();

	    XMLTag child = tag.getTag(i);
	    // Tags not named "child" (in any case) are skipped; a child whose type is not "audio"
	    // aborts the whole load.
	    if (child.getName().toLowerCase().equals("child")) {
		String type = child.getTag("type").getValue();

		if (type.equalsIgnoreCase("audio"))
		    kiddos.add(new AudioEntry(child, resources, pm));
		else
		    throw new IllegalArgumentException(
			    "Unexpected child type in the this animation: "
				    + '"' + type + '"');
	    }
	}

	addAll(kiddos);

	// A second cancel check catches a cancellation that happened while the last child was being
	// parsed.
	if (pm != null && pm.isCancelled())
	    throw new UserCancelledException();
    }

    /**
     * Always returns true.
     *  
     */
    public boolean getAllowsChildren() {
	return true;
    }

    public void assign(Object obj) {
	assign(obj, true);
    }

    /**
     * With cloneChildren true the source track keeps its entries and this track gets copies; with
     * false the same entry objects are detached from the source and moved here, leaving the source
     * empty. Either way the current children are replaced by the collected array.
     */
    public void assign(Object obj, boolean cloneChildren)
	    throws IllegalArgumentException {
	if (!(obj instanceof AudioTrack))
	    throw new IllegalArgumentException(
		    "Argument must be an AudioTrack.");

	AudioTrack track = (AudioTrack) obj;

	TreeNode[] array = new TreeNode[track.getChildCount()];

	for (int i = 0; i < array.length; i++) {
	    if (cloneChildren) {
		AudioEntry entry = (AudioEntry) ((AudioEntry) track
			.getChildAt(i)).clone();
		array[i] = entry;
	    } else {
		AudioEntry entry = (AudioEntry) track.getChildAt(i);
		array[i] = entry;
	    }
	}

	// Detaching happens only after the array is filled, because removing while reading by index
	// would shift the source's later children down.
	if (!cloneChildren)
	    for (int i = 0; i < array.length; i++)
		((AudioEntry) array[i]).removeFromParent();

	replaceAll(array, array.length);
    }

    public String getXMLObjectType() {
	return "audiotrack";
    }

    /**
     * Clones every entry through the one-argument assign, so the copy shares no entry objects with
     * the original.
     */
    public AudioTrack(AudioTrack original) {
	super();
	assign(original);
    }

    public Object clone() {
	return new AudioTrack(this);
    }

    /**
     * Indexes past the end give null instead of an exception.
     */
    public AudioEntry getAudioEntry(int childIndex) {
	if (childIndex > getChildCount() - 1)
	    return null;
	else
	    return (AudioEntry) getChildAt(childIndex);
    }

    public int getAudioEntryCount() {
	return getChildCount();
    }

    /**
     * The end time of the last child, e.g. a last entry starting at 4.0 lasting 2.0 gives 6.0; an
     * empty track gives 0.
     */
    public double getDuration() {
	int last = getChildCount() - 1;
	if (last == -1)
	    return 0.0d;
	return getDurationOfChild(last) + getStartTimeOfChild(last);
    }

    /**
     * The start is inclusive and the end exclusive, so of an entry ending at 3.0 and one starting
     * at 3.0 only the later one matches 3.0.
     */
    public AudioEntry getAudioEntryAtTime(double time) {
	for (int i = 0; i < getChildCount(); i++) {
	    AudioEntry e = (AudioEntry) getChildAt(i);
	    if (e.getStartTime() <= time
		    && time < e.getStartTime() + e.getDuration())
		return e;
	}
	return null;
    }

    /**
     * Example: entries A over [0,2) and B over [5,7), adding X of length 4 at 2.0. No entry plays
     * at 2.0 since A's end is exclusive, A ends at or before 2.0 so X goes at index 1, and the gap
     * to B is 5 - 2 = 3, so X is trimmed to 3.
     */
    public void addAudioEntry(AudioEntry audio, double insertionPoint) {
	if (audio == null)
	    throw new NullPointerException("No AudioEntry provided.");

	// The entry being added may already occupy the point itself; in that case it is removed and
	// reinserted rather than rejected.
	AudioEntry e = getAudioEntryAtTime(insertionPoint);
	if (e != null && e != audio)
	    throw new IllegalArgumentException(
		    "There is already an entry playing at this time.");

	// if they're adding an existing audioEntry, that will work, too.
	if (getIndex(audio) != -1)
	    remove(audio);

	audio.setStartTime(insertionPoint);

	// find the index to insert it as.
	int insertionIndex = 0;

	AudioEntry t = null;
	AudioEntry hit = null;

	// keep track of the last guy that would fit before the insertion
	// point.
	// insert where that guy does.

	int size = getRealChildCount();
	// The index becomes one past the last child that ends at or before the insertion point, which
	// places the entry in start order when the children already are.
	for (int i = 0; i < size; i++) {
	    t = (AudioEntry) getChildAt(i);
	    // An entry ending exactly at insertionPoint counts as being before it.
	    if (t.getStartTime() + t.getDuration() <= insertionPoint) {
		hit = t;
		insertionIndex = i + 1;
	    }
	}

	// Only when another entry follows is the new one shortened to end where that one starts; an
	// entry added at the end keeps its full length.
	if (insertionIndex < size) {
	    // find the duration... if it is less than the audioEntry,
	    // set it to that.
	    AudioEntry nextGuy = (AudioEntry) getChildAt(insertionIndex);
	    double maxSpace = nextGuy.getStartTime() - insertionPoint;
	    if (maxSpace < audio.getDuration())
		audio.setDuration(maxSpace);
	}

	insert(audio, insertionIndex);

	if (getIndex(audio) == -1)
	    add(audio);
    }

    /**
     * Appends the entry so it starts where the current last entry ends.
     */
    public void addAudioEntry(AudioEntry audio) {
	addAudioEntry(audio, getDuration());
    }

    public void play() {
	play(System.currentTimeMillis());
    }

    /**
     * Records the clock time, in milliseconds, of the most recent stop call.
     */
    long stopLastCalledAt = System.currentTimeMillis();

    /**
     * Orders entries by start time only.
     */
    static final Comparator startTimeComparator = new Comparator() {
	public int compare(Object arg0, Object arg1) {
	    AudioEntry e0 = (AudioEntry) arg0;
	    AudioEntry e1 = (AudioEntry) arg1;

	    if (e0.getStartTime() < e1.getStartTime())
		return -1;
	    else if (e0.getStartTime() > e1.getStartTime())
		return 1;
	    else
		return 0;
	}
    };

    /**
     * startTime is a clock time in milliseconds and is passed unchanged to every entry, so each
     * entry's timing is measured from the same moment.
     */
    public void play(final long startTime) {
	if (getChildCount() == 0)
	    return; // nothing to play.

	Thread playThread = new Thread() {
	    public void run() {
		// play the entries in order of their start times
		TreeSet sorted = new TreeSet(startTimeComparator);
		for (int i = 0; i < getChildCount(); i++)
		    sorted.add(getChildAt(i));
		Iterator it = sorted.iterator();
		AudioEntry e = null;
		boolean b = true;
		while (it.hasNext()) {
		    e = (AudioEntry) it.next();
		    // Playback blocks per entry, so entries play one after another on this thread; the
		    // first entry that no toolkit can play ends the sequence.
		    b = AudioUtilities.play(e, true, startTime, e.getDuration());
		    if (!b) {
			// no toolkit could play this entry
			break;
		    }
		}
	    }
	};

	playThread.start();
    }

    /**
     * Stops each entry by index; this does not interrupt the playback thread started by play.
     */
    public void stop() {
	stopLastCalledAt = System.currentTimeMillis();

	for (int i = 0; i < getAudioEntryCount(); i++) {
	    getAudioEntry(i).stop();
	}
    }

    /**
     * Compares each entry's data type without regard to case and returns on the first match.
     */
    public boolean containsDataType(String type) {
	for (int i = 0; i < getAudioEntryCount(); i++) {
	    AudioEntry e = getAudioEntry(i);
	    String s = e.getDataType();
	    if (s.equalsIgnoreCase(type))
		return true;
	}
	return false;
    }

    /**
     * An entry conflicts unless it ends strictly before the new start or starts strictly after the
     * new end, so an entry ending exactly at the insertion point counts as a conflict. The entry
     * being moved is ignored.
     */
    private boolean isConflict(AudioEntry audio, double insertionPoint,
	    double insertionDuration) {

	AudioEntry t = null;
	boolean invalid = false;

	// prove for validity
	for (int i = 0; i < getRealChildCount(); i++) {
	    t = (AudioEntry) getChildAt(i);

	    if (t == audio)
		continue;

	    if ((t.getStartTime() + t.getDuration() < insertionPoint)
		    || (insertionPoint + insertionDuration < t.getStartTime()))
		;
		else
		    invalid = true;
	}
	return invalid;
    }

    /**
     * A negative duration is flipped into a forward interval: start 5 with duration -2 becomes
     * start 3, duration 2.
     */
    public boolean setTime(int entryIndex, double newStartTime,
	    double newDuration) {
	if (entryIndex >= 0 && entryIndex < getChildCount()) {
	    AudioEntry e = (AudioEntry) getChildAt(entryIndex);

	    // if newDuration is less than zero
	    double t1 = Math.min(newStartTime, newStartTime + newDuration);
	    double t2 = Math.max(newStartTime, newStartTime + newDuration);
	    t2 -= t1;

	    // The duration is zeroed before the start moves so the entry never holds the new start
	    // with its old length between the two setter calls.
	    if (JTimeline.proofInsertion(this, e, t1, t2)) {
		e.setDuration(0);
		e.setStartTime(t1);
		e.setDuration(t2);
		return true;
	    }
	    return false;
	} else
	    throw new IllegalArgumentException("There is no entry with the index "
		    + entryIndex);
    }

    /**
     * An entry not yet in the track is first added at the new start, then the method calls itself
     * once, which now finds it present and goes on to the conflict check and the three setters.
     */
    public void setAudioEntry(AudioEntry entry, double newStartTime,
	    double newDuration, boolean newLooping) throws Exception {

	if (getIndex(entry) == -1) {
	    addAudioEntry(entry, newStartTime);
	    setAudioEntry(entry, newStartTime, newDuration, newLooping);
	} else if (isConflict(entry, newStartTime, newDuration))
	    throw new Exception(
		    "Illegal attempt to insert an audio entry in an audio track.");
	else {
	    entry.setDuration(newDuration);
	    entry.setLooping(newLooping);
	    entry.setStartTime(newStartTime);
	}
    }

    public void removeAudioEntry(AudioEntry entry) {
	remove(entry);
    }

}
