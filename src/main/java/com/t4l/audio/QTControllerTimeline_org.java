/*
 * Connects a play/stop button and a Timeline to a QuickTime MovieController. The button starts or
 * halts playback by setting the movie rate, and dragging the timeline seeks to the same fraction
 * of the movie's duration. A Runnable scheduled through ActionManager repeatedly idles the
 * controller, copies the movie position onto the timeline and sets the button text from the
 * current rate. The shared counter adjustingTimeline makes the timeline listener ignore those
 * updates, so copying the movie position does not seek the movie. The updater disposes itself once
 * the panel has been shown and is then hidden.
 */
package com.t4l.audio;

import com.obberex.Timeline;
import com.t4l.action.ActionManager;
import com.t4l.audio.resources.Messages;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

public class QTControllerTimeline_org extends JPanel {

	/**
	 * Manual test: picks a file, opens a QuickTime session, loads the movie and shows this panel;
	 * any failure is printed and the frame is still packed and shown, possibly empty.
	 */
	public static void main(String[] arg) {
		PreferenceManager.initialize("Test.prefs", null);

		JFrame frame = new JFrame();
		FileDialog fd = new FileDialog(frame);
		fd.show();

		try {
			QTSession.open();
			QTFile qtFile = new QTFile(fd.getDirectory() + File.separator + fd.getFile());
			System.out.println("" + qtFile + " " + qtFile.exists());
			OpenMovieFile openMovieFile = OpenMovieFile.asRead(qtFile);
			Movie movie = Movie.fromFile(openMovieFile);
			MovieController mc = new MovieController(movie);
			QTControllerTimeline_org qtl = new QTControllerTimeline_org(mc);
			frame.getContentPane().add(qtl);
		} catch (Exception e) {
			e.printStackTrace();
		}

		frame.pack();
		frame.setVisible(true);
	}

	JButton play = new JButton(Messages.getString("QTControllerTimeline.StartButton")); //$NON-NLS-1$
	JLabel label = new JLabel();

	/**
	 * Called by the updater once the panel is gone; it ends the periodic updates and releases the
	 * controller reference.
	 */
	public void dispose() {
		ActionManager.stopRunnable(updater);
		this.movieController = null;
	}

	public QTControllerTimeline_org(MovieController mc) {
		this.movieController = mc;
		timeline = new Timeline(1, 100, 5, 25, 25);
		// Fixes the preferred width at 200 and keeps the timeline's own preferred height.
		timeline.setPreferredSize(new Dimension(200, timeline.getPreferredSize().height));
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0;
		c.weighty = 1;
		// The button fills column 0 across two rows; the timeline then takes column 1, row 0, with
		// all the horizontal weight.
		c.gridheight = 2;
		add(play, c);
		play.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					Movie movie = movieController.getMovie();
					// A rate of 0 means stopped, so the press starts playback; any other rate
					// means playing, so the press stops it.
					if (movie.getRate() == 0.0f) {
						// already done, so restart and play...
						if (movie.getTime() == movie.getDuration()) {
							movie.setTimeValue(0);
						}
						movie.setRate(1.0f);

						play.setText(Messages.getString("QTControllerTimeline.StopButton")); //$NON-NLS-1$
						play.setToolTipText(Messages.getString("QTControllerTimeline.StopButtonTip")); //$NON-NLS-1$
					} else {
						movie.setRate(0.0f);
						play.setText(Messages.getString("QTControllerTimeline.PlayButton")); //$NON-NLS-1$
						play.setToolTipText(Messages.getString("QTControllerTimeline.PlayButtonTip")); //$NON-NLS-1$
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		});

		c.gridx++;
		c.weightx = 1;
		c.weighty = 1;
		c.gridheight = 1;
		add(timeline, c);
		c.gridy++;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0;
		timeline.setTimeIndicator(label);

		timeline.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjustingTimeline > 0) { // Prevents 2-way adjustments of the timeline.
					return;
				}
				try {
					// Pauses playback before seeking, so a drag always leaves the movie stopped at
					// the chosen point.
					movieController.play(0.0f);
					// The float cast avoids integer division; for example, index 25 of 100 ticks
					// gives 0.25, and a duration of 6000 then seeks to time 1500.
					float p = timeline.getIndex() / (float) timeline.getTotalTicks();
					Movie movie = movieController.getMovie();
					movie.setTimeValue((int) (movie.getDuration() * p));
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		});

		timeline.setSelectable(false);
		ActionManager.scheduleTimedRunnable(updater, 100);
	}

	/**
	 * Separates "not shown yet" from "closed": without it, the first run before the frame appears
	 * would dispose at once.
	 */
	boolean hasShown = false;

	Runnable updater = new Runnable() {
		public void run() {
			// let the controller process pending work
			try {
				// Failures from idle are ignored, so the position and button still update.
				movieController.idle();
			} catch (Exception e) {

			}

			// once the panel has been shown and is no longer showing, stop updating
			if (!isShowing() && hasShown) {
				dispose();
				return;
			} else if (isShowing()) {
				hasShown = true;
			}

			// Raised before setIndex so the timeline's change listener returns early; the finally
			// block lowers it even when an exception is thrown.
			adjustingTimeline++;
			try {
				Movie movie = movieController.getMovie();

				// For example, time 300 of duration 1200 gives 0.25, which with 100 ticks becomes
				// index 25.
				float p = movie.getTime() / (float) movie.getDuration();
				int i = (int) (p * timeline.getTotalTicks());

				// leave the timeline alone while the user is dragging it
				if (!timeline.isValueAdjusting())
					timeline.setIndex(i);

				// A movie that reached its end while still at a nonzero rate is stopped, so the
				// button below switches back to Play.
				if (movie.getTime() == movie.getDuration() && movie.getRate() != 0) {
					movie.setRate(0);
				}

				// The label follows the actual rate on every run, so it also changes when playback
				// ends by itself.
				float rate = movie.getRate();
				// done?
				if (rate == 0) {
					play.setText(Messages.getString("QTControllerTimeline.PlayButton")); //$NON-NLS-1$
					play.setToolTipText(Messages.getString("QTControllerTimeline.PlayButtonTip")); //$NON-NLS-1$
				} else {
					play.setText(Messages.getString("QTControllerTimeline.StopButton")); //$NON-NLS-1$
					play.setToolTipText(Messages.getString("QTControllerTimeline.StopButtonTip")); //$NON-NLS-1$
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				adjustingTimeline--;
			}
		}
	};

	Timeline timeline;
	MovieController movieController;
	/**
	 * Greater than zero only while the updater is writing to the timeline.
	 */
	private int adjustingTimeline = 0;
}
