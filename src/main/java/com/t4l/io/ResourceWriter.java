package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the bytes of one resource; a ResourceManager decides where they go. */
public interface ResourceWriter {
	/** Writes the resource to out, never closing it. */
	public void outputResource(OutputStream out) throws IOException;

	/** Whether a manager may write this resource an extra time to compare it with others. */
	public boolean isComparable();
}
