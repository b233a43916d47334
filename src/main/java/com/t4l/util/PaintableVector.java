package com.t4l.util;

import java.util.Vector;

/** The objects copied to the clipboard, in order, and which of them was the lead selection. */
public class PaintableVector extends Vector {
	/** The leading object. */
	public Object lead;

	public PaintableVector(Object[] objects, Object lead) {
		// lead is stored as given, not checked against objects.
		super(objects.length);
		for (int i=0; i<objects.length; i++) add(objects[i]);
		this.lead = lead;
	}
}
