package com.t4l.doc;

/**
 * An object that can take over another object's state.
 */
public interface Assignable {

	/**
	 * Takes over obj's state; the types accepted are set by each implementation.
	 */
	public void assign(Object obj);
}
