/*
 * Gives every animation component a string-keyed property table, created on the first setValue,
 * plus a unique id and a link id drawn from static counters. Serialization keeps only the NAME,
 * DURATION and TIMESCALE entries and both ids. Reading either assigns fresh ids or takes the
 * stored ones, depending on the incoming version number.
 */
package com.t4l.vb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;

public abstract class VBAnimationComponent implements Serializable, TreeNode {
    private static final long serialVersionUID = -957195739775490731L;
    public static final String NAME = "NAME";
    public static final String PARENT = "PARENT";
	public static final String DURATION = "DURATION";
	public static final String TIMESCALE = "TIMESCALE";
	public static final String SMALL_ICON = "SMALL ICON";
	
	double preferredIconDimension = 40.d;

    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only these three keys are written, so PARENT, SMALL_ICON and any other entries are
        // absent from a component once it is read back.
        Hashtable keepers = new Hashtable();
        if (getValue(NAME) != null)
            keepers.put(NAME, getValue(NAME));
		if (getValue(DURATION) != null)
			keepers.put(DURATION, getValue(DURATION));
		if (getValue(TIMESCALE) != null)
			keepers.put(TIMESCALE, getValue(TIMESCALE));
        // The order here (table, then long, then int) must match the reads in readObject.
        out.writeObject(keepers);
        out.writeLong(uniqueID);
        out.writeInt(linkID);
    }

	/**
	 * Both counters start at the minimum value and count upward, and reading a component moves
	 * them past its stored ids, so ids stay distinct until a counter wraps.
	 */
	private static int linkCtr = Integer.MIN_VALUE;
	private static long uniqueCtr = Long.MIN_VALUE;
    protected Hashtable table = null;
    protected boolean indicated = false, selected = false;
    /**
     * Each new instance takes the next value of each counter, so before any read the first two
     * components get uniqueIDs Long.MIN_VALUE and Long.MIN_VALUE + 1.
     */
    protected long uniqueID = uniqueCtr++;
    protected int linkID = linkCtr++;
    
    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        table = (Hashtable)in.readObject();
        // older files don't store the ids, so fresh ones are assigned
        if (VBAnimation.incomingVersionNumber < 2.0001) {
            uniqueID = uniqueCtr++;
            linkID = linkCtr++;
        } else {
            uniqueID = in.readLong();
            linkID = in.readInt();
            // For example, reading a stored linkID of 7 while linkCtr is 5 sets linkCtr to 8, so
            // no later component reuses 7.
            if (uniqueID >= uniqueCtr)
                uniqueCtr = uniqueID + 1;
            if (linkID >= linkCtr)
                linkCtr = linkID + 1;
        }
    }
	public Icon getThumbnail() {
		return null;
	}
	
	public void setSelected(boolean value) {
		selected = value;
	}

    public abstract Icon getIcon();
    
    public boolean isSelected() {
        return selected;
    }

    public int getLinkID() {
        return linkID;
    }
    
    public abstract Object clone();

    public String toString() {
        // A NAME value that is not a String would throw ClassCastException here.
        Object obj = getValue(NAME);
        if (obj == null)
            return "Untitled";
        else
            return (String) obj;
    }
    
    public long getUniqueID() {
        return uniqueID;
    }
    
    /**
     * A null value removes the key instead of storing null, so getValue returns null in both
     * cases.
     */
    public void setValue(String key, Object obj) {
        if (table == null)
            table = new Hashtable();
        if (obj == null)
            table.remove(key);
        else
            table.put(key, obj);
    }

    public Object getValue(String key) {
        if (table == null)
            return null;
        return table.get(key);
    }
    
    public static final String defaultName = "Untitled";
}
