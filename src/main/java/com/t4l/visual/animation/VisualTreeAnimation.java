package com.t4l.visual.animation;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.io.ResourceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.Timer;
import javax.swing.tree.TreeNode;

/**
 * The root of a movie (XML type "movie"): a VisualCanvasGroup of frames (pages, also in nested
 * groups) and audio tracks. As an Animation its frames are the pages in order, each lasting its
 * duration, at the size of the first page; play() previews it with its sound.
 */
public class VisualTreeAnimation extends VectorSelectableNode implements Animation {
	private static final long serialVersionUID = 1L;

	/** The size of the preview playback, set at startup to fit the screen. */
	public static Dimension playbackImageSize = new Dimension(400, 300);

	public VisualTreeAnimation(VisualCanvasGroup frames) {
		// frames becomes the first and only child.
		add(frames);
	}

	/** Reads a "movie" tag: its "chapter" child (the frames, with 76 x 57 thumbnails) and "audiotrack" children. */
	public VisualTreeAnimation(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		loadKeys(tag, resources);
		// Progress is reported only to a determinate monitor, and only while the tag's offset lies
		// within its maximum.
		if (pm != null && !pm.isIndeterminate() && XMLTag.getOffsetFromRoot(tag) < pm.getMaximum())
			pm.setProgress(XMLTag.getOffsetFromRoot(tag));
		for (int i = 0; i < tag.getTagCount(); i++) {
			// Checked before each child; the exception abandons the whole load.
			if (pm != null && pm.isCancelled())
				throw new UserCancelledException();
			XMLTag c = tag.getTag(i);
			// Only "child" tags become children; every other tag is skipped here.
			if (!c.getName().equalsIgnoreCase("child"))
				continue;
			String type = c.getTag("type").getValue();
			if (type.equalsIgnoreCase("chapter"))
				add(new VisualCanvasGroup(c, resources, new Dimension(76, 57), false, pm, null));
			else if (type.equalsIgnoreCase("audiotrack"))
				add(new AudioTrack(c, resources, pm));
			else
				throw new IllegalArgumentException("Unexpected child type in this animation: \"" + type + "\"");
		}
		// A movie holding only audio tracks still gets an empty frame group, inserted ahead of the
		// tracks.
		if (children(VisualCanvasGroup.class).isEmpty())
			insert(new VisualCanvasGroup(false), 0);
	}

	public String getXMLObjectType() {
		return "movie";
	}

	/** The direct children of class c. */
	private Vector children(Class c) {
		Vector v = new Vector();
		for (int i = 0; i < getRealChildCount(); i++)
			if (c.isInstance(getChildAt(i)))
				v.add(getChildAt(i));
		return v;
	}

	/** The pages in document order. */
	private Vector pages() {
		Vector v = new Vector();
		collect(this, v);
		return v;
	}

	private static void collect(TreeNode n, Vector v) {
		// Depth first, so pages in nested groups keep document order. Children that are neither
		// pages nor groups, such as audio tracks, are skipped.
		for (int i = 0; i < ((VectorSelectableNode) n).getRealChildCount(); i++) {
			TreeNode c = n.getChildAt(i);
			if (c instanceof VisualCanvas)
				v.add(c);
			else if (c instanceof VisualCanvasGroup)
				collect(c, v);
		}
	}

	private VisualCanvas page(int i) {
		Vector v = pages();
		// null past the last page. With no pages, the width and height below are 0.
		return i < v.size() ? (VisualCanvas) v.get(i) : null;
	}

	public int getWidth() {
		return page(0) == null ? 0 : page(0).getWidth();
	}

	public int getHeight() {
		return page(0) == null ? 0 : page(0).getHeight();
	}

	public int getFrameCount() {
		return pages().size();
	}

	/** Paints the page (at its own size); a cached page is cached again afterwards. */
	public void paint(Graphics2D g, int frame) {
		// frame must be below getFrameCount(), since page() gives null past the end.
		VisualCanvas c = page(frame);
		boolean cached = c.isCached();
		c.paint(g, true);
		if (cached)
			c.cache();
	}

	/** Rounded from the frames' start and end times, so the lengths add up to the whole movie. */
	public int getFrameLength(int frame, int timeScale) {
		Vector v = pages();
		double start = 0;
		for (int i = 0; i < frame; i++)
			start += ((VisualCanvas) v.get(i)).getDuration();
		double end = start + ((VisualCanvas) v.get(frame)).getDuration();
		// With two frames of 0.25 and timeScale 10, frame 0 gets round(2.5) - 0 = 3 and frame 1
		// gets 5 - 3 = 2. The lengths sum to round(5.0) = 5, where rounding each frame alone would
		// give 6.
		return (int) (Math.round(end * timeScale) - Math.round(start * timeScale));
	}

	public int getAudioTrackCount() {
		return children(AudioTrack.class).size();
	}

	public AudioTrack getAudioTrack(int i) {
		return (AudioTrack) children(AudioTrack.class).get(i);
	}

	/** Saved as the document itself, it carries the previews of its first page (unless every page has its own). */
	public void writeXML(PrintWriter out, ResourceManager rm) {
		// The previews are written ahead of the movie's own XML.
		if (getParent() == null && !VisualCanvas.ALWAYS_INCLUDE_PREVIEW && page(0) != null)
			page(0).writePreviews(out, rm);
		super.writeXML(out, rm);
	}

	/**
	 * Plays the movie once in a modal window of playbackImageSize: each page for its duration, and
	 * the audio tracks in step. Closing the window stops it.
	 */
	public void play(Frame owner) {
		final Vector v = pages();
		// With no pages there is nothing to show, so no window opens.
		if (v.isEmpty())
			return;
		final double[] ends = new double[v.size()];
		for (int i = 0; i < ends.length; i++)
			ends[i] = (i == 0 ? 0 : ends[i - 1]) + ((VisualCanvas) v.get(i)).getDuration();
		// A one-element array, so the anonymous classes below can change the shown page.
		final int[] shown = { 0 };
		final int w = getWidth(), h = getHeight();
		final JComponent view = new JComponent() {
			protected void paintComponent(Graphics g0) {
				// A copy, so the translate, scale and clip below do not reach the graphics Swing
				// passed in; it is disposed at the end.
				Graphics2D g = (Graphics2D) g0.create();
				g.setColor(Color.black);
				g.fillRect(0, 0, getWidth(), getHeight());
				// Fits the first page's size into the view, keeping its proportions. A 400 x 300
				// view and an 800 x 400 page give k = 0.5: the page is drawn 400 x 200, 50 down,
				// with black bars above and below.
				double k = Math.min(getWidth() / (double) w, getHeight() / (double) h);
				g.translate((getWidth() - k * w) / 2, (getHeight() - k * h) / 2);
				g.scale(k, k);
				// Clipped, so a page larger than the first does not paint over the bars.
				g.clipRect(0, 0, w, h);
				VisualTreeAnimation.this.paint(g, shown[0]);
				g.dispose();
			}
		};
		view.setPreferredSize(playbackImageSize);
		final Vector tracks = children(AudioTrack.class);
		// The same start time goes to the audio tracks, so sound and pages run on one clock.
		final long start = System.currentTimeMillis();
		final Timer timer = new Timer(20, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				double t = (System.currentTimeMillis() - start) / 1000.0;
				int i = 0;
				// The first page whose end is still ahead of t, and the last page once t has
				// passed the end. With ends 2, 3 and 6, t = 2.5 shows page 1.
				while (i < ends.length - 1 && ends[i] <= t)
					i++;
				if (i != shown[0]) {
					shown[0] = i;
					view.repaint();
				}
				// Stopping the timer leaves the last page shown until the window is closed.
				if (t >= ends[ends.length - 1])
					((Timer) e.getSource()).stop();
			}
		});
		JDialog d = new JDialog(owner, getName(), true);
		d.getContentPane().add(view);
		d.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		d.addWindowListener(new WindowAdapter() {
			// Runs once DISPOSE_ON_CLOSE has disposed the window; it also stops sound that is
			// still playing.
			public void windowClosed(WindowEvent e) {
				timer.stop();
				for (int i = 0; i < tracks.size(); i++)
					((AudioTrack) tracks.get(i)).stop();
			}
		});
		d.pack();
		d.setLocationRelativeTo(owner);
		// Started before setVisible, because setVisible(true) on a modal dialog returns only after
		// it closes.
		timer.start();
		for (int i = 0; i < tracks.size(); i++)
			((AudioTrack) tracks.get(i)).play(start);
		d.setVisible(true);
	}
}
