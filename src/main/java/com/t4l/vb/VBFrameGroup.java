package com.t4l.vb;

import com.t4l.visual.VisualCanvasGroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 *  A group of frames and nested frame groups within an animation.
 */
public class VBFrameGroup extends VBAnimationComponent
		implements Serializable, TreeNode {
	private static final long serialVersionUID = -957195739775490735L;

	private Vector members = new Vector();
	transient VBAnimation animation;
	/**
	 * Kept in step with edits by incrementCachedDuration. Any value below zero makes getDuration
	 * recompute from the members.
	 */
	private transient double cachedDuration = -1; //we cache the duration; -1 means not yet computed
	/**
	 * The least common multiple of all frame time scales. -1 means it must be recomputed.
	 */
	private transient int cachedTimeScale = -1; //we cache the time scale, similarly

	protected boolean isTransitionGroup = false;

	public VisualCanvasGroup convertToVisualCanvasGroup() {
		VisualCanvasGroup g = new VisualCanvasGroup(true);
		for (int index = 0; index < this.getChildCount(); index++) {
			Object obj = this.getChildAt(index);
			if (obj instanceof VBFrame) {
				VBFrame f = (VBFrame)obj;
				g.add(f.convertToVisualCanvas());
				// Each frame is cached right after conversion, presumably so its image data can be
				// dropped from memory.
				f.cache();
			}else if (obj instanceof VBFrameGroup) {
				g.add(((VBFrameGroup)obj).convertToVisualCanvasGroup());
			}
		}
		g.setName(this.toString());
		if (isTransitionGroup) g.setValue("transition", Boolean.TRUE, true);
		return g;
	}

	public int getPreferredTimeScale() {
		if (getFrameCount() == 0) {
			// An empty group reports 1000 as its time scale.
			return 1000;
		}

		if (cachedTimeScale == -1) {
			int currentScale = getFrame(0).getTimeScale();
			for (int index = 1; index < getFrameCount(); index++) {
				int timeScale = getFrame(index).getTimeScale();
				int scale = Math.max(timeScale, currentScale);
				// This counts upward from the larger scale to the least common multiple. For
				// example, scales 6 and 4 step 6,7,...,12 and give 12. It runs in linear time and
				// assumes every time scale is positive; a zero scale throws ArithmeticException.
				while (true) {
					if ((scale % timeScale != 0) ||
							(scale % currentScale != 0)) {
						scale++;
					}else {
						break;
					}
				}
				currentScale = scale;
			}
			cachedTimeScale = currentScale;
		}

		return cachedTimeScale;
	}

	/**  Interface method, Serializable. */
	private void writeObject(ObjectOutputStream out)
			throws IOException {
		out.writeFloat(VBAnimation.versionNumber);
		out.writeObject(members);
		out.writeBoolean(isTransitionGroup);
	}

	/**  Interface method, Serializable. */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.readFloat();
		// Members do not store their parent in the stream, so it is relinked here after reading.
		// Caches are then cleared because the cache fields are transient.
		members = (Vector)in.readObject();
		this.setTransitionGroup(in.readBoolean());
		for(int index=0;index<members.size();index++) {
			((VBAnimationComponent)members.get(index)).setValue("PARENT",this);
		}
		clearCachedDuration();
	}

	protected VBFrameGroup(final VBFrameGroup orig) {
		Runnable runnable = new Runnable() {
			public void run() {
				animation = orig.animation;
				setTransitionGroup(orig.isTransitionGroup());
				setValue("NAME", orig.getValue("NAME"));
				for (int index = 0; index < orig.members.size(); index++) {
					VBAnimationComponent c = (VBAnimationComponent)((VBAnimationComponent)orig.members.elementAt(index)).clone();
					c.setValue("PARENT", VBFrameGroup.this);
					members.add(c);
				}
				setValue("PARENT", orig.getValue("PARENT"));
				uniqueID = orig.getUniqueID();
				linkID = orig.getLinkID();
			}
		};
		// Waits for the copy to finish on the event thread, so the fields are filled before the
		// constructor returns.
		VBCurve.runInEventDispatchThread(runnable, true);
	}

	public Object clone() {
		return new VBFrameGroup(this);
	}

	/**
	 *  Used for either kind of group.
	 *
	 *@param  parent  the parent component or animation of this group
	 */
	public VBFrameGroup(Object parent) {
		Object current = parent;
		// Follows the PARENT links until the chain leaves VBAnimationComponent; the object found
		// there must be the root VBAnimation.
		while (true) {
			if (current instanceof VBAnimationComponent) {
				VBAnimationComponent animationComponent = (VBAnimationComponent)current;
				current = animationComponent.getValue("PARENT");
			}else {
				break;
			}
		}
		if (current instanceof VBAnimation) {
			this.animation = (VBAnimation)current;
		}else {
			throw new RuntimeException("Illegal attempt to make a new group of frames; I couldn't trace back to the root animation.");
		}
		// The parent is stored only after the root was found, so a failed lookup leaves no parent
		// set.
		this.setValue("PARENT", parent);
	}

	public String list() {
		StringBuffer b = new StringBuffer("FrameGroup \"" +
				this.getValue("NAME") + "\":");
		list(b, 1);
		return b.toString();
	}

	/**
	 *  Enumerates the members of this group.
	 *
	 *@return    an enumeration of the members
	 */
	public Enumeration children() {
		return members.elements();
	}

	/**
	 *  Returns <b>true</b>; groups may hold children.
	 *
	 *@return    <b>true</b>
	 */
	public boolean getAllowsChildren() {
		return true;
	}

	public void insert(MutableTreeNode node, int index) {
		if (node instanceof VBFrame) {
			this.insertFrame((VBFrame)node, index);
		}else if (node instanceof VBFrameGroup) {
			this.insertGroup((VBFrameGroup)node, index);
		}else {
			throw new RuntimeException("Illegal attempt to insert a " +
					node.getClass().getName() +
					" into this group.");
		}
	}

	public void remove(int index) {
		// Clearing already resets the caches up the tree, so the later decrement leaves them not
		// yet computed. A negative index just clears the caches.
		clearCachedDuration();
		if (index < 0) {
			return;
		}
		Object obj = members.remove(index);
		if (obj instanceof VBFrame) {
			incrementCachedDuration( -((VBFrame)obj).getDuration());
		}else if (obj instanceof VBFrameGroup) {
			incrementCachedDuration( -((VBFrameGroup)obj).getDuration());
		}
	}

	public void remove(MutableTreeNode node) {
		clearCachedDuration();
		boolean removed = members.remove(node);
		if (removed && node instanceof VBFrame) {
			incrementCachedDuration( -((VBFrame)node).getDuration());
		}else if (removed && node instanceof VBFrameGroup) {
			incrementCachedDuration( -((VBFrameGroup)node).getDuration());
		}
	}

	/**
	 *  Gets the member at <code>index</code>.
	 *
	 *@param  index  the index of the member
	 *@return        the member, or <b>null</b> if the index is -1 or too large
	 */
	public TreeNode getChildAt(int index) {
		// Any negative index other than -1 falls through to members.get and throws.
		if (index == -1 || index >= members.size()) {
			return null;
		}
		return (TreeNode)members.get(index);
	}

	/**
	 *  Gets the number of direct members of this group.
	 *
	 *@return    the member count
	 */
	public int getChildCount() {
		return members.size();
	}

	/**
	 *  Gets the index of <code>node</code> in this group.
	 *
	 *@param  node  the node
	 *@return       the index, or -1 if it is not a member
	 */
	public int getIndex(TreeNode node) {
		for (int index = 0; index < this.getChildCount(); index++) {
			if (members.get(index) == node) {
				return index;
			}
		}
		return -1;
	}

	/**
	 *  Gets the parent of this group, if it is a tree node.
	 *
	 *@return    the parent, or <b>null</b>
	 */
	public TreeNode getParent() {
		Object obj = getValue("PARENT");
		if (obj instanceof TreeNode) {
			return (TreeNode)obj;
		}else {
			return null;
		}
	}

	/**
	 *  Sets the UserObject attribute of the VBFrameGroup object
	 *
	 *@param  obj  The new UserObject value
	 */
	public void setUserObject(Object obj) {
		if (obj == null) {
			return;
		}
		String s = obj.toString();
		if (s.length() > 0) {
			setValue("NAME", obj.toString());
		}
	}

	public void setParent(MutableTreeNode node) {
		setValue("PARENT", node);
	}

	public void removeFromParent() {
		setValue("PARENT", null);
	}

	/**
	 *  Returns <b>true</b> if this group has no members.
	 *
	 *@return    whether this group is empty
	 */
	public boolean isLeaf() {
		if (members.size() == 0) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 *  Appends an indented listing of this group and its members.
	 *
	 *@param  b       the buffer to append to
	 *@param  offset  the indentation
	 *@return         the buffer
	 */
	private StringBuffer list(StringBuffer b, int offset) {
		// An empty group appends nothing, not even its own name.
		if (getChildCount() == 0) {
			return b;
		}
		StringBuffer ws = new StringBuffer();
		for (int index = 0; index < offset; index++) {
			ws.append(" ");
		}
		b.append("\n" + ws.toString());
		b.append("+" + this.getValue("NAME"));
		for (int index = 0; index < getChildCount(); index++) {
			VBAnimationComponent c = (VBAnimationComponent)getChildAt(index);
			if (c instanceof VBFrame) {
				((VBFrame)c).list(b, ws);
			}else {
				((VBFrameGroup)c).list(b, offset + 2);
			}
		}
		return b;
	}

	protected static Icon groupIcon;
	protected static Icon transitionIcon;

	/**
	 *  Gets the icon for this group, depending on whether it is a transition group.
	 *
	 *@return    the icon
	 */
	public Icon getIcon() {
		if (groupIcon == null) {
			groupIcon = new ImageIcon(this.getClass().getResource(
					"images/fl_framegroup.png"));
		}
		if (transitionIcon == null) {
			transitionIcon =
					new ImageIcon(this.getClass().getResource(
					"images/fl_transitiongroup.png"));
		}
		if (isTransitionGroup()) {
			return transitionIcon;
		}
		return groupIcon;
	}

	public boolean isTransitionGroup() {
		return isTransitionGroup;
	}

	public void setTransitionGroup(boolean isTransitionGroup) {
		this.isTransitionGroup = isTransitionGroup;
	}

	public void removeFrameGroup(VBFrameGroup g) {
		// The caches are cleared up the tree, as remove(MutableTreeNode) does.
		clearCachedDuration();
		members.remove(g);
	}

	public void removeFrame(VBFrame f) {
		clearCachedDuration();
		members.remove(f);
	}

	public boolean contains(VBFrame f) {
		return members.contains(f);
	}

	/**
	 *  Appends a frame or frame group to the end of this group.
	 *
	 *@param  c  the component to add
	 */
	public void add(VBAnimationComponent c) {
		if (c instanceof VBFrameGroup) {
			insertGroup((VBFrameGroup)c, this.getChildCount());
		}else if (c instanceof VBFrame) {
			insertFrame((VBFrame)c, this.getChildCount());
		}else {
			throw new RuntimeException("Tried to add a component to a FrameGroup that was neither a FrameGroup nor a Frame.");
		}
	}

	/**
	 *  Returns <b>true</b> for frames and frame groups.
	 *
	 *@param  node  the node
	 *@return       whether this group can hold the node
	 */
	public boolean canAcceptChild(TreeNode node) {
		if (node instanceof VBFrameGroup) {
			return true;
		}
		if (node instanceof VBFrame) {
			return true;
		}
		return false;
	}

	public void insertGroup(VBFrameGroup group, int index) {
		// The cached values are adjusted before the member is inserted. A group or frame whose own
		// duration was not yet computed is computed here.
		incrementCachedDuration(group.getDuration());
		updateTimeScale(group.getPreferredTimeScale());
		members.insertElementAt(group, index);
		group.setValue("PARENT", this);
	}

	private void updateTimeScale(int newTimeScale) {
		// Fills the cache first so the merge below starts from the current least common multiple.
		if(cachedTimeScale == -1) {
			getPreferredTimeScale();
		}
		int scale = Math.max(newTimeScale,cachedTimeScale);
		// the scale must stay a multiple of both the old and the new time scale
		while (true) {
			if((scale % newTimeScale != 0) ||
					(scale % cachedTimeScale != 0)) {
				scale++;
			}else {
				break;
			}
		}
		cachedTimeScale = scale;
	}

	public void insertFrame(VBFrame frame, int index) {
		incrementCachedDuration(frame.getDuration());
		updateTimeScale(frame.getTimeScale());
		members.insertElementAt(frame, index);
		frame.setValue("PARENT", this);
	}

	public Icon getThumbnail() {
		// Throws NullPointerException for a group with no frames.
		return getFrame(0).getThumbnail();
	}

	/**
	 *  Counts the frames in this group, including those in nested groups.
	 *
	 *@return    the frame count
	 */
	public int getFrameCount() {
		int sum = 0;
		for (int index = 0; index < members.size(); index++) {
			Object obj = members.elementAt(index);
			if (obj instanceof VBFrame) {
				sum++;
			}else if (obj instanceof VBFrameGroup) {
				sum += ((VBFrameGroup)obj).getFrameCount();
			}
		}
		return sum;
	}

	public void clearCachedDuration() {
		cachedDuration = -1;
		cachedTimeScale = -1;
		Object parent = getValue("PARENT");
		if (parent instanceof VBFrameGroup) {
			((VBFrameGroup)parent).clearCachedDuration();
		}else if (parent instanceof VBAnimation) {
		}
	}

	protected void incrementCachedDuration(double d) {
		// A cache not yet computed stays so; getDuration will count the change.
		if (cachedDuration >= 0)
			cachedDuration += d;
		// The increment is passed up through the parent groups, so ancestor totals stay in sync
		// without recomputing them.
		if (getValue("PARENT") instanceof VBFrameGroup) {
			VBFrameGroup parent = (VBFrameGroup)getValue("PARENT");
			parent.incrementCachedDuration(d);
		}
	}

	/**
	 *  Gets the total duration of this group, computing it if it is not cached.
	 *
	 *@return    the duration
	 */
	public double getDuration() {
		if (cachedDuration < 0) {
			cachedDuration = 0;
			for (int index = 0; index < this.getChildCount(); index++) {
				VBAnimationComponent c = (VBAnimationComponent)getChildAt(index);
				if (c instanceof VBFrame) {
					cachedDuration += ((VBFrame)c).getDuration();
				}else {
					cachedDuration += ((VBFrameGroup)c).getDuration();
				}
			}
		}
		return cachedDuration;
	}

	public int getIndexForTime(double time) {
		// The index counts frames in depth-first order, as getFrame does; sum is the number of
		// frames before the current member.
		for (int index = 0, sum = 0; index < this.getChildCount(); index++) {
			VBAnimationComponent c = (VBAnimationComponent)getChildAt(index);
			if (c instanceof VBFrame) {
				time -= ((VBFrame)c).getDuration();
				// A time exactly on a boundary belongs to the next frame. For example, durations 2
				// and 3 at time 2 give index 1.
				if (time < 0) {
					return sum;
				}
				sum++;
			}else {
				int childIndex = ((VBFrameGroup)c).getIndexForTime(time);
				if (childIndex != -1) {
					return childIndex + sum;
				}else {
					time -= ((VBFrameGroup)c).getDuration();
				}
				sum += ((VBFrameGroup)c).getFrameCount();
			}
		}
		return -1;
	}

	/**
	 *  Collects the frames from <code>start</code> to <code>end</code> (inclusive).
	 *
	 *@param  start  the first frame index
	 *@param  end    the last frame index
	 *@param  l      the list to add to, or <b>null</b> to create one
	 *@return        the list
	 */
	public List getFrames(int start, int end, List l) {
		if (l == null) {
			l = new Vector();
		}
		for (int index = 0; index < members.size(); index++) {
			// Once end goes below zero, every requested frame has been passed and the loop stops
			// early.
			if (end < 0) {
				return l;
			}
			Object obj = members.elementAt(index);
			if (obj instanceof VBFrame) {
				// Start can go below zero, so every frame after the first requested one is added
				// until end runs out.
				if (start <= 0) {
					l.add(obj);
				}
				start--;
				end--;
			}else if (obj instanceof VBFrameGroup) {
				int count = ((VBFrameGroup)obj).getFrameCount();
				((VBFrameGroup)obj).getFrames(start, end, l);
				start -= count;
				end -= count;
			}
		}
		return l;
	}

	/**
	 * note that if two frames exist at a specTime, the first is returned.
	 */
	public VBFrame getFrameForTime(double time) {
		for (int index = 0; index < this.getChildCount(); index++) {
			VBAnimationComponent c = (VBAnimationComponent)getChildAt(index);
			if (c instanceof VBFrame) {
				time -= ((VBFrame)c).getDuration();
				if (time < 0) {
					return (VBFrame)c;
				}
			}else {
				VBFrame f = ((VBFrameGroup)c).getFrameForTime(time);
				if (f != null) {
					return f;
				}
				time -= ((VBFrameGroup)c).getDuration();
			}
		}
		return null;
	}

	/**
	 *  Gets the frame at <code>index</code>, counting frames in nested groups.
	 *
	 *@param  index  the frame index
	 *@return        the frame, or <b>null</b> if the index is out of range
	 */
	public VBFrame getFrame(int index) {
		for (int i = 0; i < members.size(); i++) {
			Object obj = members.elementAt(i);
			if (obj instanceof VBFrame) {
				if (index == 0) {
					return (VBFrame)obj;
				}else {
					index--;
				}
			}else if (obj instanceof VBFrameGroup) {
				int count = ((VBFrameGroup)obj).getFrameCount();
				// The index counts frames in depth-first order, nested groups included. For
				// example, with [frame, group of 3, frame], index 4 is the last frame.
				if (index < count) {
					return ((VBFrameGroup)obj).getFrame(index);
				}
				index -= count;
			}
		}
		return null;
	}


}
