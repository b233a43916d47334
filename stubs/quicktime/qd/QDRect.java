/*
 * Stand-in for QuickTime for Java (no native engine here): a QuickDraw rectangle.
 */
package quicktime.qd;

/** A rectangle; only its size is kept. */
public class QDRect {
	private int w, h;

	public QDRect(int w, int h) {
		this(0, 0, w, h);
	}

	public QDRect(int x, int y, int w, int h) {
		this.w = w;
		this.h = h;
	}

	public int getWidth() {
		return w;
	}

	public int getHeight() {
		return h;
	}
}
