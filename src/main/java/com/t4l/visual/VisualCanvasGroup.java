package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A folder of pages and nested groups: a chapter, or a transition group (value "transition").
 * Its pages get thumbnails of its thumbnail size; its total display time is cached.
 */
public class VisualCanvasGroup extends VectorSelectableNode {
	private static final long serialVersionUID = 1L;

	/** Thumbnail size of the pages below; null takes the enclosing group's. */
	Dimension thumbnailSize;
	/**
	 * This applies only to insert(VectorSelectableNode). Children read from XML are cached by
	 * readChildren instead.
	 */
	private boolean cacheCanvases;
	private transient boolean durationValid;
	private transient double duration;

	/** cacheCanvases: pages put in with insert(node) are cached at once. */
	public VisualCanvasGroup(boolean cacheCanvases) {
		this.cacheCanvases = cacheCanvases;
	}

	/** Reads a "chapter" tag; with cache every page read is cached at once. */
	public VisualCanvasGroup(XMLTag tag, Hashtable resources, Dimension thumbnailSize, boolean cache, FeedbackMonitor pm,
			Cancellable c) {
		this(cache);
		// Nested groups read below get null and so take this group's size.
		this.thumbnailSize = thumbnailSize;
		loadKeys(tag, resources);
		VisualComponent.readChildren(this, tag, resources, pm, c, cache);
	}

	public String getXMLObjectType() {
		return "chapter";
	}

	/** The number of pages in this group and the groups in it. */
	public int getCanvasCount() {
		Vector v = new Vector();
		VisualCanvas.collect(this, v);
		return v.size();
	}

	/** Appends child. */
	public void insert(VectorSelectableNode child) {
		add(child);
		// The child is cached only after it is attached.
		if (cacheCanvases && child instanceof VisualComponent)
			((VisualComponent) child).cache();
	}

	public void insert(MutableTreeNode child, int index) {
		super.insert(child, index);
		// Clears the cached durations of this group and every group above it.
		changed(this);
	}

	public void remove(int index) {
		super.remove(index);
		changed(this);
	}

	/** The total display time of the pages, in seconds. */
	public double getDuration() {
		// The total is computed lazily. Insert, remove and page timing changes mark it invalid
		// through changed.
		if (!durationValid) {
			duration = 0;
			for (int i = 0; i < getRealChildCount(); i++) {
				TreeNode n = getChildAt(i);
				// Members other than pages and groups add nothing.
				duration += n instanceof VisualCanvas ? ((VisualCanvas) n).getDuration()
						: n instanceof VisualCanvasGroup ? ((VisualCanvasGroup) n).getDuration() : 0;
			}
			durationValid = true;
		}
		return duration;
	}

	/** Drops the cached values of this group and the groups in it. */
	public void resetCachedValues() {
		durationValid = false;
		// This goes down the tree, whereas changed goes up from a node.
		for (int i = 0; i < getRealChildCount(); i++)
			if (getChildAt(i) instanceof VisualCanvasGroup)
				((VisualCanvasGroup) getChildAt(i)).resetCachedValues();
	}

	/** Drops the cached values of the groups holding node. */
	static void changed(TreeNode node) {
		// The walk starts at node itself, so a group passed in is cleared too.
		for (TreeNode n = node; n != null; n = n.getParent())
			if (n instanceof VisualCanvasGroup)
				((VisualCanvasGroup) n).durationValid = false;
	}

	/** A group saved as the document itself gets the previews of its first page. */
	public void writeXML(PrintWriter out, ResourceManager rm) {
		Vector v = new Vector();
		VisualCanvas.collect(this, v);
		// With the flag on, each page writes its own previews. An empty group writes none.
		if (getParent() == null && v.size() > 0 && !VisualCanvas.ALWAYS_INCLUDE_PREVIEW)
			((VisualCanvas) v.get(0)).writePreviews(out, rm);
		super.writeXML(out, rm);
	}
}
