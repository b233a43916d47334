/*
 * A modal Swing dialog that captures one audio take through a QuickTime sequence grabber into a
 * temporary .mov file, plays it back, and keeps or discards it. Every button goes through one
 * listener: Record switches between startRecording and stopRecording, and each stop is followed by
 * showMovie, which puts a playback timeline in the centre panel. The inner QTRecorder holds a
 * grabber, a sound channel and an idle thread, and writes into the dialog's file field via
 * getQTFile. Its thread can be started only once, so every stop replaces the recorder. After the
 * dialog hides, getFile returns the take, or null after a cancel or when nothing was recorded.
 */
package com.t4l.audio;

import com.t4l.audio.resources.Messages;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.swing.JIdler;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

class QTAudioCaptureDialog_org extends JDialog implements StdQTConstants {

	/**
	 * Records audio input through a QuickTime sequence grabber
	 */
	class QTRecorder {
		private SGSoundChannel mAudio;
		SequenceGrabber mGrabber;

		/** Sets the SG object handle */
		public QTRecorder() throws QTException {
			createSGObject();
		}

		/**
		 * Checked by the idle thread after each 20 ms sleep. Setting it ends the loop after the
		 * current pass for good.
		 */
		boolean tStop = false;
		private Thread t;

		/**
		 * Deletes the previous take and clears file, so getQTFile makes a new temp file. Only one
		 * call per recorder works, because a Thread cannot be started twice.
		 */
		public void startRecording() throws QTException, IOException {
			if (file != null)
				file.delete();
			file = null;
			QTFile f = getQTFile();
			mGrabber.setDataOutput(f, 521);
			mGrabber.prepare(false, true);
			mGrabber.startRecord();
			t.start();
		}

		/**
		 * The channel is disposed before the grabber is released. A repeated call sees mGrabber
		 * null and only sets tStop.
		 */
		public void stopRecording() throws QTException {
			tStop = true;
			if (mGrabber != null) {
				if (mGrabber.isRecordMode())
					mGrabber.stop();
				mGrabber.disposeChannel(mAudio);
				mAudio = null;
				mGrabber.release();
			}
			mGrabber = null;
		}

		/**
		 * Throws QTException when no sound input exists, which the constructor turns into a
		 * disabled dialog. The thread built here runs only after startRecording and idles the
		 * grabber about every 20 ms.
		 */
		void createSGObject() throws QTException {
			// Initialize and create the SG
			mGrabber = new SequenceGrabber();
			mAudio = new SGSoundChannel(mGrabber);
			SGDeviceList dl = mAudio.getDeviceList(0);
			// fails when no input device is present
			dl.getDeviceName(0);
			mAudio.setUsage(1);

			t = new Thread() {
				public void run() {
					try {
						do {
							mGrabber.idle();
							Thread.sleep(20);
						} while (!tStop);
					} catch (Exception e) {
						e.printStackTrace();
					}
				};
			};
		}

		/**
		 * Brings up the QuickTime Sequence Grabber Settings dialog for changing the Audio Input devices
		 */
		public void changeSettings() throws QTException {
			if (mAudio == null)
				createSGObject();
			if (!recordingMode)
				mAudio.settingsDialog();
		}
	}

	ActionListener actionListener;
	/**
	 * True from startRecording until stopRecording; it chooses what a Record click does.
	 */
	boolean recordingMode = false;
	JPanel buttonPanel, centerPanel;
	JButton recordButton, cancelButton, saveButton;
	/**
	 * Null only if the constructor found no input device. stopRecording then returns early and
	 * never replaces it.
	 */
	QTRecorder recorder;
	JTextArea text;
	JIdler spinner = new JIdler();
	/**
	 * Temp file of the current take; null before any take and after a cancel.
	 */
	File file;
	JLabel recordingLabel = new JLabel(Messages.getString("QTAudioToolkit.RecordingInProgressLabel"));
	GridBagConstraints saveConstraints;

	public QTAudioCaptureDialog_org(JFrame host) throws UnsupportedOperationException, QTException {
		// The third argument makes the dialog modal, so the caller's show blocks until a handler
		// calls hide.
		super(host, Messages.getString("QTAudioToolkit.RecordDialogTitle"), true);

		addWindowListener(new WindowAdapter() {
			// Closing the window (which only hides it) cancels: any recording stops and is discarded.
			public void windowClosing(WindowEvent e) {
				cancelButton.doClick();
			};
		});

		setResizable(false);

		text = new JTextArea(3, 3);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(new Font("Default", Font.PLAIN, 14));
		// add components

		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		// Three rows in one column, each with equal weight: message text, centre panel (spinner or
		// timeline), and the button row.
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(10, 10, 10, 10);

		// add instruction text
		panel.add(text, c);

		c.gridy++;
		buttonPanel = new JPanel(new GridBagLayout());
		centerPanel = new JPanel(new GridBagLayout());
		panel.add(centerPanel, c);
		c.gridy++;
		panel.add(buttonPanel, c);

		// Reused for the buttons, which keep their preferred size in columns 0, 1 and 2.
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2, 10, 10, 10);

		// add buttons
		recordButton = new JButton(Messages.getString("QTAudioToolkit.RecordButton"));
		cancelButton = new JButton(Messages.getString("QTAudioToolkit.CancelButton"));
		saveButton = new JButton(Messages.getString("QTAudioToolkit.OKButton"));

		buttonPanel.add(recordButton, c);
		c.gridx++;
		buttonPanel.add(cancelButton, c);
		c.gridx++;
		// Column-2 constraints are copied for the Save button, which is hidden until the first
		// stop.
		saveConstraints = (GridBagConstraints) c.clone();
		buttonPanel.add(saveButton, saveConstraints);
		saveButton.setVisible(false);
		// button listener

		actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Record toggles: start a take, then stop it and show it for playback.
					if (e.getSource() == recordButton) {
						if (!recordingMode) {
							if (file != null && file.exists())
								file.delete();
							startRecording();
						} else {
							stopRecording();
							showMovie();
						}

					} else if (e.getSource() == cancelButton) {
						// Recording stops before the dialog hides, and the temp file is then
						// deleted so a cancelled take is discarded. The recorder made for a next
						// take is released.
						stopRecording();
						hide();
						if (recorder != null)
							recorder.stopRecording();
						if (file != null) {
							file.delete();
							file = null;
						}
					} else if (e.getSource() == saveButton) {
						// Stopping ends the take and creates a new recorder, and the next call
						// releases that one. file keeps the take for getFile.
						stopRecording();
						recorder.stopRecording();
						hide();
					}
				} catch (Exception ex) {
					// The action command defaults to the button label, so a failed Save click, for
					// example, reports the lowercased Save label.
					System.err.println("The following error occurred while trying to " + e.getActionCommand().toLowerCase() + ".");
					ErrorManager.println(ex);
					text.setText(Messages.getString("QTAudioToolkit.ActionError") + e.getActionCommand().toLowerCase() + ".");
				}
			}
		};
		recordButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		// add instructional message

		setContentPane(panel);
		text.setText(Messages.getString("QTAudioToolkit.InstructionalMessage"));
		pack();

		// Centres the packed dialog: a 400x200 dialog on a 1280x800 screen goes to (440, 300).
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
		// Built after the text is set, so the no-device message replaces the instructions and
		// leaves only Cancel enabled.
		try {
			recorder = new QTRecorder();
		} catch (QTException e) {
			text.setText(Messages.getString("QTAudioToolkit.NoInputMessage"));
			saveButton.setEnabled(false);
			recordButton.setEnabled(false);
		}
	}

	public File getFile() {
		return file;
	}

	/**
	 * Lazy creation means calls within one take share one file. QTRecorder.startRecording clears
	 * the field to force a new one.
	 */
	protected QTFile getQTFile() throws QTException, IOException {
		if (file == null) {
			file = FileManager.createTempFile(null, "capture", ".mov", true);
		}
		return MiscQT.getQTFile(file, true);
	}

	/**
	 * The UI returns to its idle state first; then the grabber stops and a fresh recorder replaces
	 * it, since its idle thread cannot restart. If the new recorder fails, the exception goes to
	 * the button handler.
	 */
	protected void stopRecording() throws QTException, IOException {
		// With no input device there is no recorder, and nothing to stop.
		if (recorder == null)
			return;
		recordButton.setText(Messages.getString("QTAudioToolkit.RecordButton"));
		recordingMode = false;
		saveButton.setEnabled(true);
		centerPanel.removeAll();
		spinner.stop();
		saveButton.setVisible(true);
		pack();
		recorder.stopRecording();
		recorder = new QTRecorder();
		QTUtils.reclaimMemory();
	}

	/**
	 * QTRecorder.startRecording deletes the file again and clears the field, so the take is
	 * written to a new temp file.
	 */
	protected void startRecording() throws QTException, IOException {
		if (file != null)
			file.delete();
		recordingMode = true;
		recorder.startRecording();
		recordButton.setText(Messages.getString("QTAudioToolkit.StopButton"));
		saveButton.setEnabled(false);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.EAST;

		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(4, 4, 4, 4);
		centerPanel.removeAll();
		spinner.start();
		centerPanel.add(spinner, c);
		// Weights 1 and 10 split extra width 1:10: with 110 px extra, the spinner column gets 10
		// px and the label column 100 px.
		c.weightx = 10.0;

		c.fill = GridBagConstraints.VERTICAL;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		centerPanel.add(recordingLabel, c);
		text.setText(Messages.getString("QTAudioToolkit.MessageStop"));
		pack();
	}

	/**
	 * Does nothing without a take. The Movie is wrapped in a MovieController, and the timeline
	 * gets the movie back from it. The file handle is closed after loading, and the timeline is
	 * disposed when it receives a hidden event.
	 */
	void showMovie() throws QTException, IOException {
		if (file != null) {
			OpenMovieFile movieFile = OpenMovieFile.asRead(getQTFile());
			MovieController mc = new MovieController(Movie.fromFile(movieFile));
			movieFile.close();
			centerPanel.removeAll();
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.CENTER;
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.insets = new Insets(0, 12, 0, 12);
			QTControllerTimeline scrubber = new QTControllerTimeline(mc.getMovie());
			centerPanel.add(scrubber, c);
			scrubber.addComponentListener(new ComponentAdapter() {
				public void componentHidden(ComponentEvent e) {
					QTControllerTimeline timeline = (QTControllerTimeline) e.getSource();
					timeline.dispose();
				};
			});
			text.setText(Messages.getString("QTAudioToolkit.MessagePlayback"));
			pack();
		}
	}
}
