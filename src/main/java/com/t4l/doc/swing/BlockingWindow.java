package com.t4l.doc.swing;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

/**
 * A glass pane that, while blocking, covers the frame, swallows mouse and key input and shows a
 * cursor (the wait cursor by default). It may be called from any thread, and unBlock() more
 * often than block().
 */
public class BlockingWindow extends JComponent {
	/** The component that had the focus before blocking; it gets it back afterwards. */
	Component lastFocus;

	public BlockingWindow() {
		// Empty listeners are enough to make the pane take mouse events, so they do not reach the
		// components beneath.
		MouseInputAdapter m = new MouseInputAdapter() { };
		addMouseListener(m);
		addMouseMotionListener(m);
		addMouseWheelListener(m);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) { e.consume(); }
			public void keyReleased(KeyEvent e) { e.consume(); }
			public void keyTyped(KeyEvent e) { e.consume(); }
		});
		setVisible(false);
	}

	public void block() {
		block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void block(final Cursor cursor) {
		run(new Runnable() {
			public void run() {
				// Only the first block() records the focus owner. Repeated calls only change the
				// cursor.
				if (!isVisible())
					lastFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
				setCursor(cursor);
				setVisible(true);
				// The pane takes the focus so key events reach its listener and are consumed.
				requestFocusInWindow();
			}
		});
	}

	public void unBlock() {
		run(new Runnable() {
			public void run() {
				// unBlock() without a block() does nothing, which is why extra calls are harmless.
				if (!isVisible()) return;
				setVisible(false);
				if (lastFocus != null) lastFocus.requestFocusInWindow();
				lastFocus = null;
			}
		});
	}

	private static void run(Runnable r) {
		// Off the event thread the change is queued, so block() may return before the pane shows.
		if (SwingUtilities.isEventDispatchThread()) r.run();
		else SwingUtilities.invokeLater(r);
	}
}
