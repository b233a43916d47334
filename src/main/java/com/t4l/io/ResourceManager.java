package com.t4l.io;

/**
 * Receives the resources (images, media, the document XML) of an object being saved or exported.
 * Each add method returns the name actually used, which the caller writes into its XML or HTML;
 * a null writer only reserves the name.
 */
public interface ResourceManager {
	/** Unique per manager instance. */
	public long getID();

	/** Adds with the default priority 2. */
	public String addUniqueResource(String name, ResourceWriter writer);

	/**
	 * Adds under a name not used yet (renamed on a clash), or returns the name of an earlier
	 * identical resource. Priority runs from 4 (written first) to 0.
	 */
	public String addUniqueResource(String name, ResourceWriter writer, int priority);

	/** Adds under exactly this name; an existing name keeps its first writer. */
	public String addResource(String name, ResourceWriter writer);

	/** Returns the name of an earlier resource with the same bytes, or null. */
	public String resourceCompare(String name, ResourceWriter writer);
}
