package com.obberex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A horizontal scrub bar of totalTicks ticks with an index the user drags; minor and major tick
 * marks are drawn at their spacings. When selectable, a drag also marks the span it covers
 * until the index is next set by code.
 */
public class Timeline extends JComponent {
	private static final long serialVersionUID = 1L;

	int increment, totalTicks, minorSpacing, majorSpacing;
	int index, anchor;
	boolean adjusting, selectable = true;
	JLabel indicator;
	Vector listeners = new Vector();

	/**
	 * @param increment the step the index moves in
	 * @param height the preferred height in pixels
	 */
	public Timeline(int increment, int totalTicks, int minorSpacing, int majorSpacing, int height) {
		// At least 1, so setIndex always has a step to round to.
		this.increment = Math.max(1, increment);
		this.totalTicks = totalTicks;
		this.minorSpacing = minorSpacing;
		this.majorSpacing = majorSpacing;
		// One pixel per tick plus the 5-pixel margin on each side.
		setPreferredSize(new Dimension(totalTicks + 10, height));
		MouseAdapter m = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				adjusting = true;
				// setIndex leaves the anchor alone during a selectable drag, so it is set here to
				// start a new span at the pressed index.
				setIndex(toIndex(e.getX()));
				anchor = index;
			}

			public void mouseDragged(MouseEvent e) {
				setIndex(toIndex(e.getX()));
			}

			public void mouseReleased(MouseEvent e) {
				// Fires once more with adjusting false, so listeners hear the drag end even when
				// the index did not move.
				adjusting = false;
				fire();
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
	}

	/** The x of a tick, with 5 pixels margin on either side. */
	int toX(int tick) {
		// Multiplies before dividing to keep integer precision: width 210 with 100 ticks puts tick
		// 50 at 5 + 50 * 200 / 100 = 105.
		return 5 + tick * (getWidth() - 10) / Math.max(1, totalTicks);
	}

	int toIndex(int x) {
		// The inverse of toX (x 105 gives 50 in that example); the max guards a zero width before
		// layout.
		return Math.round((x - 5) * (float) totalTicks / Math.max(1, getWidth() - 10));
	}

	/** The label shows the index as "index/totalTicks". */
	public void setTimeIndicator(JLabel label) {
		indicator = label;
		label.setText(index + "/" + totalTicks);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	public int getIndex() {
		return index;
	}

	/** Rounds to the increment and keeps the index in 0..totalTicks; listeners hear of a change. */
	public void setIndex(int i) {
		// Rounds to the nearest multiple of increment, then clamps: increment 5 turns 12 into 10
		// and 13 into 15. totalTicks itself stays reachable even when it is no multiple.
		i = Math.max(0, Math.min(totalTicks, Math.round(i / (float) increment) * increment));
		if (i == index)
			return;
		index = i;
		// The anchor follows the index except while the user drags a selectable timeline, which
		// leaves the span anchor..index marked.
		if (!selectable || !adjusting)
			anchor = i;
		repaint();
		fire();
	}

	void fire() {
		if (indicator != null)
			indicator.setText(index + "/" + totalTicks);
		ChangeEvent e = new ChangeEvent(this);
		for (int i = 0; i < listeners.size(); i++)
			((ChangeListener) listeners.get(i)).stateChanged(e);
	}

	public int getTotalTicks() {
		return totalTicks;
	}

	/** True while the user drags. */
	public boolean isValueAdjusting() {
		return adjusting;
	}

	public void setSelectable(boolean b) {
		selectable = b;
		anchor = index;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		int h = getHeight(), mid = h / 2;
		g.setColor(Color.gray);
		g.drawLine(toX(0), mid, toX(totalTicks), mid);
		// The spacing test in the condition keeps a zero or negative spacing from looping forever.
		for (int i = 0; minorSpacing > 0 && i <= totalTicks; i += minorSpacing) {
			int len = majorSpacing > 0 && i % majorSpacing == 0 ? h / 3 : h / 6;
			g.drawLine(toX(i), mid + 2, toX(i), mid + 2 + len);
		}
		// A span is painted only while anchor and index differ.
		if (anchor != index) {
			g.setColor(new Color(120, 160, 255, 120));
			g.fillRect(toX(Math.min(anchor, index)), 2, toX(Math.max(anchor, index)) - toX(Math.min(anchor, index)), h - 4);
		}
		g.setColor(Color.darkGray);
		int x = toX(index);
		g.fillPolygon(new int[] { x - 5, x + 5, x }, new int[] { mid - 8, mid - 8, mid }, 3);
		g.drawLine(x, mid, x, h - 2);
	}
}
