package com.t4l.swing;

import com.t4l.swing.resources.Messages;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A note above a progress bar, for a long job. Workers may update it from any thread: the values
 * are kept here and copied onto the Swing parts on the event thread. cancel() and finish() mark
 * the job done and notify the change listeners.
 */
public class FeedbackMonitor extends JPanel {
	/** Cancels the job when pressed. It is shown by createDialog; other hosts may use their own. */
	public JButton cancel = new JButton(Messages.getString("Cancel"));

	/**
	 * Volatile because workers write these and the event thread reads them in sync.
	 */
	private volatile int min, max, value;
	private volatile boolean indeterminate, done, cancelled, pending;
	private volatile String note, title;
	private final Vector listeners = new Vector();
	private final JLabel label = new JLabel(" ");
	private final JProgressBar bar = new JProgressBar() {
		/** A maximum set on the bar itself is kept, so getMaximum() agrees with the bar. */
		public void setMaximum(int n) {
			max = n;
			super.setMaximum(n);
		}
	};
	private final Runnable sync = new Runnable() {
		public void run() {
			// Cleared first, so a change made while this runs queues another sync instead of being
			// lost.
			pending = false;
			// An empty note shows a space, so the label keeps its height.
			label.setText(note == null || note.length() == 0 ? " " : note);
			// The value is clamped into min..max; for example, 150 with max 100 shows as 100.
			bar.getModel().setRangeProperties(Math.max(min, Math.min(max, value)), 0, min, max, false);
			bar.setIndeterminate(indeterminate);
		}
	};

	public FeedbackMonitor(String note, int min, int max) {
		super(new BorderLayout(0, 4));
		this.note = note;
		this.min = min;
		this.max = max;
		value = min;
		bar.setStringPainted(true);
		add(label, BorderLayout.NORTH);
		add(bar, BorderLayout.CENTER);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		// Shows the first values at once when built on the event thread.
		update();
	}

	/** Copies the values onto the label and bar: now on the event thread, else soon after. */
	private void update() {
		if (SwingUtilities.isEventDispatchThread())
			sync.run();
		else if (!pending) {
			pending = true;
			SwingUtilities.invokeLater(sync);
		}
	}

	private void fireStateChanged() {
		ChangeEvent e = new ChangeEvent(this);
		// Copied first, so listeners may add listeners while being notified.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((ChangeListener) l[i]).stateChanged(e);
	}

	public void addChangeListener(ChangeListener l) {
		listeners.add(l);
	}

	/** Marks the job as cancelled and done. */
	public void cancel() {
		// cancelled is set before done, so a thread that sees done also sees cancelled.
		cancelled = true;
		done = true;
		fireStateChanged();
	}

	/** Marks the job as done. */
	public void finish() {
		done = true;
		fireStateChanged();
	}

	/** Clears the done and cancelled flags, so the monitor can be used again. */
	public void clearStatus() {
		done = false;
		cancelled = false;
		fireStateChanged();
	}

	/** True after finish() or cancel(). */
	public boolean isDone() {
		return done;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setNote(String s) {
		note = s;
		update();
	}

	/** The title stored for the host dialog. */
	public void setTitle(String s) {
		title = s;
		// The title only reaches listeners; the label does not show it.
		fireStateChanged();
	}

	public String getTitle() {
		return title;
	}

	public void setProgress(int n) {
		value = n;
		update();
	}

	public int getProgress() {
		return value;
	}

	public void setMaximum(int n) {
		max = n;
		update();
	}

	public int getMaximum() {
		return max;
	}

	public void setIndeterminate(boolean b) {
		indeterminate = b;
		update();
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public JProgressBar getProgressBar() {
		return bar;
	}

	/**
	 * A modal dialog holding this monitor and the cancel button; closing it cancels the job. It
	 * goes away when the job is done. Shown from a thread other than the event thread, it waits
	 * until delay ms after this call first, and is not shown at all if the job is done (or the
	 * dialog disposed) by then.
	 */
	public JDialog createDialog(Frame parent, String title, final long delay) {
		final long start = System.currentTimeMillis();
		final JDialog d = new JDialog(parent, title, true) {
			boolean disposed;

			public void dispose() {
				disposed = true;
				super.dispose();
			}

			public void show() {
				// The delay counts from createDialog; sleeping happens only off the event thread,
				// where it would freeze the interface.
				long wait = start + delay - System.currentTimeMillis();
				if (wait > 0 && !SwingUtilities.isEventDispatchThread()) {
					try {
						Thread.sleep(wait);
					} catch (InterruptedException e) {
					}
				}
				// A job done during the wait shows no dialog at all.
				if (!done && !disposed)
					super.show();
			}
		};
		JPanel p = new JPanel(new BorderLayout(0, 8));
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		p.add(this, BorderLayout.CENTER);
		JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		south.add(cancel);
		p.add(south, BorderLayout.SOUTH);
		d.setContentPane(p);
		// Closing goes through windowClosing, which cancels; the done listener below then disposes
		// the dialog.
		d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		d.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		d.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				// Catches a job that finished between the check in show() and the dialog
				// appearing.
				if (done)
					d.dispose();
			}
		});
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (done)
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							d.dispose();
						}
					});
			}
		});
		d.pack();
		// At least 300 wide, so a short note does not make a narrow dialog.
		if (d.getWidth() < 300)
			d.setSize(300, d.getHeight());
		d.setLocationRelativeTo(parent);
		return d;
	}
}
