/*
 * A VBFrame is one frame of an animation. It holds frame components as tree children, paints its
 * background fill and then each child in list order, and measures its duration as ticks divided by
 * timeScale. The parent group is kept as the "PARENT" value rather than in a field. Changing ticks
 * or timeScale clears that group's cached duration. Serialization writes the fields and children
 * and reports progress through the static feedback monitor; reading relinks each child to this
 * frame and caches image children. getWidth and getHeight report the current animation's size,
 * while the width and height fields track the largest child for getBounds.
 */
package com.t4l.vb;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class VBFrame extends VBFrameComponent implements Serializable, TreeNode {
  private static final long serialVersionUID = -957195739775490734L;

  /**
   * Children in paint order: index 0 is drawn first, so later elements cover earlier ones. insert,
   * assign and readObject set each child's "PARENT" to this frame.
   */
  Vector elements = new Vector();
  /**
   * Set true by insert, remove and readObject; uncache and setSelected call cache() while it is
   * true.
   */
  private boolean needsToCache = true;
  /**
   * ticks and timeScale are only meaningful together: getDuration divides them, so the constructor
   * defaults of 10 and 100 give 0.1.
   */
  private int ticks;
  private int timeScale;

  public VisualMember convertToVisualMember() {
    throw new RuntimeException("This method should not be called on a frame.");
  }

  public Paint fill = null;
  /**
   * Largest child width and height, grown by insert and rescanned by updateDimensions; getBounds
   * and serialization use them, getWidth and getHeight do not.
   */
  int width = 0;
  int height = 0;

  public void setValue(String key, Object obj) {
    super.setValue(key, obj);
  }

  public VBFrame() {
    super();
    ticks = 10;
    timeScale = 100;
  }

  /**
   * ticks, timeScale and the rest are filled in by assign, which also clones the source's
   * children.
   */
  public VBFrame(VBFrame f) {
    assign(f);
  }

  public int getTimeScale() {
    return timeScale;
  }

  public void setTimeScale(int i) {
    // Returning early on an unchanged value avoids invalidating the parent's cached duration
    // needlessly. A parent that is not a VBFrameGroup is only logged, and a frame without a
    // parent has no cache to clear.
    if (timeScale == i)
      return;
    timeScale = i;

    Object parent = getValue("PARENT");
    if (parent instanceof VBFrameGroup)
      ( (VBFrameGroup) parent).clearCachedDuration();
    else if (parent != null)
      System.out.println("frame's parent: " + parent.getClass().getName() + ": " + parent);
  }

  public int getTicks() {
    return ticks;
  }

  public void setTicks(int d) {
    // Same rule as setTimeScale: only a real change clears the parent group's cached duration, and
    // a frame without a parent is left at that.
    if (ticks == d)
      return;
    ticks = d;

    Object parent = getValue("PARENT");
    if (parent instanceof VBFrameGroup)
      ( (VBFrameGroup) parent).clearCachedDuration();
    else if (parent != null)
      System.out.println("frame's parent: " + parent.getClass().getName() + ": " + parent);
  }

  protected static Icon blankIcon;
  protected static Icon frameIcon;

  /**
   * The two icons are static, so they are loaded once and shared by every frame; the resource path
   * is resolved relative to this class's package.
   */
  public Icon getIcon() {
    if (blankIcon == null) {
      blankIcon = new ImageIcon(getClass().getResource("images/fl_blankframe.png"));
    }
    if (frameIcon == null) {
      frameIcon = new ImageIcon(getClass().getResource("images/fl_frame.png"));
    }

    if (getChildCount() > 0)
      return frameIcon;
    else
      return blankIcon;
  }

  /**
   * The write order must match readObject exactly: version float, width, height, fill, ticks,
   * timeScale, elements. The counter and monitor are static and shared across all frames in one
   * stream; a finished monitor aborts the write with UserCancelledException.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    // format version marker
    out.writeFloat(VBAnimation.versionNumber);
    out.writeInt(width);
    out.writeInt(height);
    out.writeObject(fill);
    out.writeInt(ticks);
    out.writeInt(timeScale);
    out.writeObject(elements);

    VBAnimation.incomingFrameCount++;
    FeedbackMonitor monitor = VBAnimation.staticFeedbackMonitor;
    if (monitor != null) {
      if (monitor.isDone())
        throw new UserCancelledException();

      monitor.getProgressBar().setString("Writing Frame " +
                                         VBAnimation.incomingFrameCount);
      monitor.setProgress(VBAnimation.incomingFrameCount);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException,
      ClassNotFoundException {
    // format version marker, not used
    in.readFloat();
    width = in.readInt();
    height = in.readInt();
    fill = (Paint) in.readObject();
    ticks = in.readInt();
    timeScale = in.readInt();
    elements = (Vector) in.readObject();
    // Children come back without their frame link, so each one's "PARENT" is pointed at this new
    // instance before the image children are cached.
    if (elements != null) {
      for (int a = 0; a < elements.size(); a++)
        ( (VBFrameComponent) elements.get(a)).setValue("PARENT", this);
    }
    setNeedsToCache(true);
    cache();

    VBAnimation.incomingFrameCount++;
    FeedbackMonitor monitor = VBAnimation.staticFeedbackMonitor;
    if (monitor != null) {
      if (monitor.isDone())
        throw new UserCancelledException();

      monitor.getProgressBar().setString("Building Frame " +
                                         VBAnimation.incomingFrameCount);
      monitor.setProgress(VBAnimation.incomingFrameCount);
    }
  }

  public Enumeration children() {
    return elements.elements();
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public TreeNode getChildAt(int i) {
    // Only -1 and indices past the end yield null; other negative indices reach Vector.get, which
    // throws.
    if (i == -1 || i >= elements.size())
      return null;

    return (TreeNode) elements.get(i);
  }

  public int getChildCount() {
    return elements.size();
  }

  /**
   * Compares by identity, whereas contains uses equals.
   */
  public int getIndex(TreeNode node) {
    for (int i = 0; i < getChildCount(); i++) {
      if (elements.get(i) == node)
        return i;
    }
    return -1;
  }

  // returns a VBFrameGroup
  public TreeNode getParent() {
    return (TreeNode) getValue("PARENT");
  }

  /**
   * Frames are refused, and any other VBFrameComponent is accepted; any other node type is
   * refused.
   */
  public boolean canAcceptChild(TreeNode node) {
    if (node instanceof VBFrame)
      return false;

    else if (node instanceof VBFrameComponent)
      return true;

    else
      return false;
  }

  private static VBFrameGroup getParent(VBFrame frame) {
    return (VBFrameGroup) frame.getValue("PARENT");
  }

  /**
   * Returns false as soon as one VBFrameImage child reports isCached(); prepareToPaint calls
   * getImage on exactly those children.
   */
  public boolean isReadyToPaint() {
    for (int a = 0; a < getChildCount(); a++) {
      VBFrameComponent c = (VBFrameComponent) getChildAt(a);
      if (c instanceof VBFrameImage && ( (VBFrameImage) c).isCached())
        return false;
    }
    return true;
  }

  public boolean needsToCache() {
    return needsToCache;
  }

  public void prepareToPaint() {
    for (int a = 0; a < getChildCount(); a++) {
      VBFrameComponent c = (VBFrameComponent) getChildAt(a);
      if (c instanceof VBFrameImage && ( (VBFrameImage) c).isCached())
        ( (VBFrameImage) c).getImage();
    }
  }

  /**
   * Non-frames are rejected before anything is copied. super.assign runs first, and the frame
   * fields are then copied inside a Runnable passed to VBCurve.runInEventDispatchThread with the
   * flag true. Children are cloned and re-parented, so copy and source share no child objects. The
   * copy takes the source's "PARENT" value but is not inserted into that group.
   */
  public void assign(VBFrameComponent c) {
    if (!(c instanceof VBFrame))
      throw new RuntimeException("Illegal attempt to assign a " +
                                 c.getClass().getName() + " to a VBFrame.");

    super.assign(c);
    Runnable runnable = new Runnable() {
      public void run() {
        VBFrame f = (VBFrame) c;
        ticks = f.ticks;
        timeScale = f.timeScale;
        fill = f.fill;
        width = f.width;
        height = f.height;
        linkID = f.linkID;
        setValue("PARENT", c.getValue("PARENT"));
        setValue("Cache Image Path", c.getValue("Cache Image Path"));
        if (f.elements != null) {
          elements = new Vector();
          for (int a = 0; a < f.elements.size(); a++) {
            VBAnimationComponent x = (VBAnimationComponent) ( (
                VBFrameComponent) f.elements.get(a)).clone();
            x.setValue("PARENT", VBFrame.this);
            elements.add(x);
          }
        }
        if (f.getValue("NAME") != null)
          setValue("NAME", f.getValue("NAME"));
        uniqueID = f.getUniqueID();
        linkID = f.getLinkID();

      }
    };
    VBCurve.runInEventDispatchThread(runnable, true);
  }

  /**
   * The canvas takes the animation-wide size, uses ticks as its cadence, and adds each child's
   * visual member in paint order. Its thumbnail is passed to ImageUtilities.checkinImage before
   * the canvas is cached.
   */
  public VisualCanvas convertToVisualCanvas() {
    VisualCanvas vc = new VisualCanvas(getPaint(), getWidth(), getHeight());
    vc.setCadence(getTicks());
    vc.setTimeScale(getTimeScale());
    vc.setName(this.toString());
    for (int a = 0; a < getChildCount(); a++) {
      VBFrameComponent c = (VBFrameComponent) getChildAt(a);
      vc.add(c.convertToVisualMember(), false);
    }
    ImageUtilities.checkinImage(vc.getThumbnail(null, null, false));
    vc.cache();
    return vc;
  }

  public void list(StringBuffer b, StringBuffer ws) {
    // Appends the frame name indented by ws plus two spaces, then each child indented by ws plus
    // four.
    b.append("\n" + ws + "  -" + getValue("NAME"));
    for (int a = 0; a < getChildCount(); a++)
      b.append("\n" + ws + "    *" + getChildAt(a));
  }

  public Icon getThumbnail() {
    return createDefaultThumbnail();
  }

  /**
   * Both sizes divide by the smaller of the two scale ratios and add 5. For example, if
   * preferredIconDimension were 50, a 400x200 frame gives ratios 8 and 4, so ratio 4 and an icon
   * of 105x55. Sizes below 1 are raised to 1 to avoid dividing by zero.
   */
  public Icon createDefaultThumbnail() {
    return new Icon() {
      public int getIconWidth() {
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        double wRatio = w / preferredIconDimension;
        double hRatio = h / preferredIconDimension;
        double ratio = Math.min(wRatio, hRatio);
        return (int) (w / ratio + 5);
      }

      public int getIconHeight() {
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        double wRatio = w / preferredIconDimension;
        double hRatio = h / preferredIconDimension;
        double ratio = Math.min(wRatio, hRatio);
        return (int) (h / ratio + 5);
      }

      public void paintIcon(Component c, Graphics graphics, int x, int y) {
        try {
          // Drawing uses the size of the uncached image, not the frame size, to pick the scale.
          BufferedImage     bi = uncache(null, "icon");

          int w = Math.max(1, bi.getWidth());
          int h = Math.max(1, bi.getHeight());
          double wRatio = w / preferredIconDimension;
          double hRatio = h / preferredIconDimension;
          double ratio = Math.min(wRatio, hRatio);

          Graphics2D        g = (Graphics2D) graphics;
          AffineTransform old = g.getTransform();
          AffineTransform newT = new AffineTransform(old);
          newT.concatenate(AffineTransform.getScaleInstance(1.0 / ratio,
              1.0 / ratio));
          // The transform is swapped only around drawImage and then restored, so later painting on
          // the shared Graphics is unaffected.
          g.setTransform(newT);
          g.drawImage(bi, 0, 0, null);
          g.setTransform(old);
          bi.flush();
        } catch (Exception e) {
          ErrorManager.println(e);
        }
      }
    };
  }

  public BufferedImage uncache(BufferedImage dest, String key) throws
      Exception {
    // This keeps an "icon" or other uncache request from reading stale child images after a
    // change.
    if (needsToCache)
      cache();
    return super.uncache(dest, key);
  }

  public Object clone() {
    return new VBFrame(this);
  }

  /**
   * This does a full rescan because removing a child can shrink the size, which insert's running
   * max cannot undo; with no children both fall to 0.
   */
  private void updateDimensions() {
    if (elements == null)
      elements = new Vector();

    width = 0;
    height = 0;
    for (int a = 0; a < elements.size(); a++) {
      width = Math.max(width, ( (VBFrameComponent) elements.elementAt(a)).getWidth());
      height = Math.max(height, ( (VBFrameComponent) elements.elementAt(a)).getHeight());
    }
  }

  public boolean isLeaf() {
    return false;
  }

  public void add(MutableTreeNode node) {
    insert(node, getChildCount());
  }

  public void insert(MutableTreeNode node, int i) {
    if (node instanceof VBFrame)
      throw new RuntimeException(
          "A frame cannot be inserted inside another frame.");
    if (node instanceof VBFrameGroup)
      throw new RuntimeException(
              "A group of frames cannot be inserted inside another frame.");
    // The index is clamped to [0, count]: -3 becomes 0, and 99 with two children becomes 2.
    elements.insertElementAt(node, Math.min(Math.max(i, 0), getChildCount()));
    width = Math.max(width, ( (VBFrameComponent) node).getWidth());
    height = Math.max(height, ( (VBFrameComponent) node).getHeight());
    ( (VBFrameComponent) node).setValue("PARENT", this);
    setNeedsToCache(true);
  }

  public void remove(int i) {
    // An out-of-range index throws from Vector before dimensions or the cache flag change.
    elements.remove(i);
    updateDimensions();
    setNeedsToCache(true);
  }

  public void remove(MutableTreeNode node) {
    elements.remove(node);
    updateDimensions();
    setNeedsToCache(true);
  }

  /**
   * An unchanged value returns early. After the change, cache() runs when the frame is deselected
   * or still flagged.
   */
  public void setSelected(boolean b) {
    if (b == selected)
      return;
    super.setSelected(b);
    if (!selected || needsToCache)
      cache();
  }

  public void setNeedsToCache(boolean b) {
    needsToCache = b;
  }

  public void cache() {
    // imageLock comes from the superclass; holding it keeps image caching for all children under
    // one lock. Non-image children are skipped.
    synchronized (imageLock) {
      for (int a = 0; a < getChildCount(); a++) {
        if (getChildAt(a) instanceof VBFrameImage)
          ( (VBFrameImage) getChildAt(a)).cache();
      }
    }
  }

  public int getWidth() {
    return VBAnimation.currentInstance.getWidth();
  }

  public int getHeight() {
    return VBAnimation.currentInstance.getHeight();
  }

  public Paint getPaint() {
    return fill;
  }

  public void setPaint(Paint c) {
    fill = c;
  }

  /**
   * One AffineTransform instance is reused, so callers share it and each call overwrites the last
   * result: identity when t is null, otherwise a copy of t's values.
   */
  public AffineTransform getTransform(AffineTransform t) {
    if (transform == null)
      transform = new AffineTransform();
    transform.setToIdentity();
    if (t != null)
      transform.setTransform(t);
    return transform;
  }

  /**
   * This matches paint but skips the one child identical to ignore. The fill covers the current
   * animation's effective size, not this frame's width and height.
   */
  public void paintWithoutComponent(Graphics graphics,
                                    VBFrameComponent ignore) {
    Graphics2D g = (Graphics2D) graphics;
    g.setPaint(fill);
    int effectiveWidth = VBAnimation.currentInstance.getEffectiveWidth();
    int effectiveHeight = VBAnimation.currentInstance.getEffectiveHeight();
    g.fillRect(0, 0, effectiveWidth, effectiveHeight);
    if (elements != null)
      for (int a = 0; a < elements.size(); a++) {
        if (!(elements.elementAt(a) == ignore))
          ( (VBFrameComponent) elements.elementAt(a)).paint(g, false);
      }
  }

  public void paintWithoutComponents(Graphics graphics,
                                     VBFrameComponent ignore1,
                                     VBFrameComponent ignore2) {
    Graphics2D g = (Graphics2D) graphics;
    g.setPaint(fill);
    int effectiveWidth = VBAnimation.currentInstance.getEffectiveWidth();
    int effectiveHeight = VBAnimation.currentInstance.getEffectiveHeight();
    g.fillRect(0, 0, effectiveWidth, effectiveHeight);
    if (elements != null)
      for (int a = 0; a < elements.size(); a++) {
        // A child equal by identity to either argument is skipped; null arguments match nothing.
        if (!( (elements.elementAt(a) == ignore1) ||
              (elements.elementAt(a) == ignore2)))
          ( (VBFrameComponent) elements.elementAt(a)).paint(g, false);
      }
  }

  public void paintBackground(Graphics graphics) {
    Graphics2D g = (Graphics2D) graphics;
    g.setPaint(fill);
    int effectiveWidth = VBAnimation.currentInstance.getEffectiveWidth();
    int effectiveHeight = VBAnimation.currentInstance.getEffectiveHeight();
    g.fillRect(0, 0, effectiveWidth, effectiveHeight);
  }

  public void paint(Graphics graphics, boolean topleft) {
    Graphics2D g = (Graphics2D) graphics;
    paintBackground(graphics);
    if (elements != null)
      for (int a = 0; a < elements.size(); a++) {
        ( (VBFrameComponent) elements.elementAt(a)).paint(g, false);
      }
  }

  //helper edit function
  public VBFrameComponent getComponentForLinkID(int id) {
    // Children are searched first and the frame's own linkID last; the first match wins and null
    // means none.
    for (int a = 0; a < elements.size(); a++) {
      if ( ( (VBFrameComponent) elements.elementAt(a)).getLinkID() == id) {
        return (VBFrameComponent) elements.elementAt(a);
      }
    }
    if (getLinkID() == id)
      return this;
    return null;
  }

  public boolean containsSelectedObject() {
    if (selected)
      return true;
    for (int a = 0; a < getChildCount(); a++) {
      if ( ( (VBFrameComponent) getChildAt(a)).selected)
        return true;
    }
    return false;
  }

  public boolean contains(VBFrameComponent c) {
    // The frame matches itself by identity, while its children are compared with equals.
    if (c == this)
      return true;
    if (elements == null)
      return false;
    for (int a = 0; a < elements.size(); a++) {
      if (elements.elementAt(a).equals(c))
        return true;
    }
    return false;
  }

  public void setBounds(Rectangle r) {
  }

  Rectangle outline;

  /**
   * getOutline and getBounds return the same Rectangle object, so each call overwrites what the
   * previous one returned.
   */
  public Shape getOutline() {
    if (outline == null)
      outline = new Rectangle();
    outline.x = 0;
    outline.y = 0;
    // fixed placeholder size
    outline.width = 100;
    outline.height = 100;
    return outline;
  }

  public Rectangle getBounds() {
    if (outline == null)
      outline = new Rectangle();
    outline.x = 0;
    outline.y = 0;
    outline.width = width;
    outline.height = height;
    return outline;
  }

  public float getRotation() {
    return 0;
  }

  public void setRotation(float r) {
  }

  public double getDuration() {
    // The cast makes this floating-point division, so 10/100 gives 0.1 rather than 0; a timeScale
    // of 0 gives Infinity, or NaN when ticks is also 0.
    return (double)ticks/timeScale;
  }
  public void setDuration(float d) {
    // The numerator and denominator are truncated to int. timeScale is set before ticks, and each
    // setter clears the parent's cached duration only if its own value changed.
    Fraction fraction = new Fraction(d);
    setTimeScale((int)fraction.denominator);
    setTicks((int)fraction.numerator);
  }
}
