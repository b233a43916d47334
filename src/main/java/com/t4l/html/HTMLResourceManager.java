package com.t4l.html;

import com.t4l.html.resources.Messages;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.util.Hashtable;

/**
 * Manages resources for HTML pages.
 * 
 * 
 */
class HTMLResourceManager implements ResourceManager
{
	FeedbackMonitor feedbackMonitor;
	/**
	 * When true, resources with identical size and checksum are stored once and share a name.
	 */
	boolean compareResources = true;
	Hashtable resourceTable = new java.util.Hashtable();
	Hashtable sizeTable = new java.util.Hashtable();
	/**
	 * bytesTable and byteDumpTable are not used by the code in this class.
	 */
	Hashtable bytesTable = new java.util.Hashtable();
	Hashtable byteDumpTable = new Hashtable();
	String mediadirectory = "media/";
	/**
	 * Create a new HTMLResourceManager
	 */
	public HTMLResourceManager() {}
	/**
	 * Create a new HTMLResourceManager and notifies the feedbackmonitor of progress.
	 */
	public HTMLResourceManager(FeedbackMonitor feedbackMonitor) {
		this.feedbackMonitor = feedbackMonitor;
	}
	public HTMLResourceManager(FeedbackMonitor feedbackMonitor, boolean compareResources) {
		this.feedbackMonitor = feedbackMonitor;
		this.compareResources = compareResources;
	}
	/**
	 * Returns the HashTable that maps resource names to their ResourceWriter objects.
	 */
	public Hashtable getResourceTable() {
		return resourceTable;
	}
	private static long idCtr = 0;
	/**
	 * Each instance gets the next counter value; the static counter is not synchronized.
	 */
	private long myID = idCtr++;
	public long getID() {
		return myID;
	}
	/**
	 * Adds the resource, making sure that it is not a duplicate.
	 * 
	 * @param resourceName a unique name assoicated with this object.
	 * @param writer the resource
	 * @param priority the priority to give the resource writer; ignored by this manager.
	 * @return the name that was associated with this resource.
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer, int priority) {
		return addUniqueResource(resourceName, writer);
	}
	/**
	 * Adds the resource, making sure that it is not a duplicate.
	 * @param resourceName a unique name assoicated with this object.
	 * @param writer the resource
	 * @return the name that was associated with this resource.
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer) {
		// Names are reduced to lower-case letters, digits and dots, then put under "media/", so
		// "My Pic.PNG" becomes "media/mypic.png".
		resourceName = stripResourceName(resourceName);
		if (!resourceName.startsWith(mediadirectory))
			resourceName = mediadirectory + resourceName;
		// ensure that no two image files have the same name
		String name = resourceName;
		String oname = name;
		if (resourceTable.containsKey(name)) {
			int i = name.lastIndexOf(".");
			String root, suffix;
			// Only a dot within the last four characters counts as an extension; "media/a.png"
			// taken yields "media/a2.png", then "media/a3.png".
			if (i != -1 && i > name.length() - 5) {
				root = name.substring(0, i);
				suffix = name.substring(i);
			}
			else {
				root = name;
				suffix = "";
			}
			int ctr = 2;
			String newName = root + ctr + suffix;
			while (resourceTable.containsKey(newName)) {
				ctr++;
				newName = root + ctr + suffix;
			}
			name = newName;
		}
		// ducplicate detection
		String comparedName = resourceCompare(name, writer);
		if (comparedName != null) {
			// duplicate found, just point to the previous one instead
			return comparedName;
		}
		if (writer != null)
			resourceTable.put(name, writer);
		else
			resourceTable.put(name, AbstractHTMLWriter.placeHolder);
		return name;
	}
	/**
	 * Use to strip out any non-alphanumeric characters from a resource before it is added.
	 */
	public String stripResourceName(String name) {
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < name.length(); index++) {
			char c = name.charAt(index);
			if (Character.isLetterOrDigit(c) || c == '.')
				sb.append(c);
		}
		return sb.toString().toLowerCase();
	}
	/**
	 * Adds the resource, and does no checking for duplicates.
	 * @param resourceName a unique name assoicated with this object.
	 * @param writer the resource
	 * @return the name that was associated with this resource.
	 */
	public String addResource(String resourceName, ResourceWriter writer) {
		resourceName = stripResourceName(resourceName);
		if (!resourceName.startsWith(mediadirectory))
			resourceName = mediadirectory + resourceName;
		String name = resourceName;
		// An existing entry keeps its writer; the new one is discarded and the shared name is
		// returned.
		if (!resourceTable.containsKey(name)) {
			if (writer != null)
				resourceTable.put(name, writer);
			else
				resourceTable.put(name, AbstractHTMLWriter.placeHolder);
		}
		return name;
	}
	/**
	 * Returns the name of a previously compared resource with the same size and checksum,
	 * or null if there is none.
	 */
	public String resourceCompare(String name, ResourceWriter writer) {
		if (!compareResources)
			return null;
		if (writer == null || !writer.isComparable())
			return null;
		if (writer instanceof EncodedResourceWriter)
			((EncodedResourceWriter)writer).setCachingActive(true);
		try {
			if (feedbackMonitor != null) {
				feedbackMonitor.setNote(Messages.getString("HTMLWriter.ComparingResources") + ": " + name); //$NON-NLS-1$
			}
			// The resource is fully written to a counting stream only to get its size and
			// checksum, which may be costly for large resources.
			CRCFakeOutputStream out = new CRCFakeOutputStream();
			writer.outputResource(out);
			out.close();
			int size = out.size();
			// Resources are bucketed first by byte count, then by checksum within that size.
			Object key = new Integer(size);
			Hashtable innerTable = (Hashtable)sizeTable.get(key);
			if (innerTable == null) {
				innerTable = new Hashtable();
				innerTable.put(new Long(out.getChecksum()), name);
				sizeTable.put(key, innerTable);
				return null;
			}
			else {
				key = new Long(out.getChecksum());
				String v = (String)innerTable.get(key);
				if (v != null) {
					// Equal size and checksum are treated as identical content without comparing
					// bytes.
					return v;
				}
				innerTable.put(key, name);
				return null;
			}
		}
		catch (Exception e) {}
		return null;
	}
}
