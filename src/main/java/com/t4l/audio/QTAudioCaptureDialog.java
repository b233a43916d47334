/*
 * A modal Swing dialog that records one audio take from a QuickTime sequence grabber into a
 * temporary .mov file, lets the user play it back, and then keeps or discards it. One shared
 * listener handles all three buttons: Record switches between startRecording and stopRecording,
 * and after a stop showMovie loads the file into a timeline in the centre panel. The inner
 * QTRecorder owns a grabber, a sound channel and an idle thread, and it writes into the dialog's
 * file field through getQTFile. Its thread can be started only once, so each stop replaces the
 * recorder with a new one. Callers read the result with getFile once the dialog hides; it is null
 * after a cancel or when no take was made.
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
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

class QTAudioCaptureDialog extends JDialog implements StdQTConstants {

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
		 * The idle thread reads this flag after each 20 ms pause. Once the flag is set, the loop
		 * ends after its current pass, and this recorder's thread is finished.
		 */
		boolean tStop = false;
		private Thread t;

		/**
		 * Each take gets a fresh temp file: the old one is deleted and the field cleared, so
		 * getQTFile creates a new one. Call this at most once per recorder, because starting the
		 * same Thread a second time throws IllegalThreadStateException.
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
		 * The sound channel is disposed before the grabber is released. A second call finds
		 * mGrabber null and only sets tStop again.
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
		 * Throws QTException when there is no sound input, and the dialog's constructor catches it
		 * to disable recording. The thread is created here, but only startRecording starts it; it
		 * calls idle on the grabber about every 20 ms while a take is running.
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
				}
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
	 * True between startRecording and stopRecording; it decides whether a Record click starts a
	 * take or stops one.
	 */
	boolean recordingMode = false;
	JPanel buttonPanel, centerPanel;
	JButton recordButton, cancelButton, saveButton;
	/**
	 * Null only when the constructor found no input device. In that case stopRecording returns
	 * early, so the field is never set.
	 */
	QTRecorder recorder;
	JTextArea text;
	JIdler spinner = new JIdler();
	/**
	 * Temp file of the current take: null before the first take and after a cancel.
	 */
	File file;
	JLabel recordingLabel = new JLabel(Messages.getString("QTAudioToolkit.RecordingInProgressLabel"));
	GridBagConstraints saveConstraints;

	public QTAudioCaptureDialog(JFrame host) throws UnsupportedOperationException, QTException {
		// The third argument makes the dialog modal, so showing it blocks the caller until one of
		// the handlers calls hide.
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

		// The main panel stacks three rows in one column: the message text, the centre panel for
		// the spinner or the playback timeline, and the button row. Each row has equal weight.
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

		// Reused for the button row with no fill, so the three buttons keep their preferred size
		// in columns 0 to 2.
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
		// A copy of the column-2 constraints is kept for the Save button, which stays hidden until
		// the first stop.
		saveConstraints = (GridBagConstraints) c.clone();
		buttonPanel.add(saveButton, saveConstraints);
		saveButton.setVisible(false);
		// button listener

		actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The first click starts a take; the second stops it and loads the take for
					// playback.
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
						// The dialog is hidden before recording stops, so the user does not see
						// the layout change during cancel. The recorder made for a next take is
						// released, and the discarded take is no longer returned.
						hide();
						stopRecording();
						if (recorder != null)
							recorder.stopRecording();
						if (file != null) {
							file.delete();
							file = null;
						}
					} else if (e.getSource() == saveButton) {
						// The first call ends the take and makes a new recorder. The second
						// releases that new recorder and leaves the take in file for getFile.
						stopRecording();
						recorder.stopRecording();
						hide();
					}
				} catch (Exception ex) {
					// The failure is reported with the button's action command, which defaults to
					// its label. A failed Record click, for example, appends the lowercased Record
					// label.
					System.err.println("The following error occurred while trying to " + e.getActionCommand().toLowerCase() + ".");
					ErrorManager.println(ex);
					text.setText(Messages.getString("QTAudioToolkit.ActionError") + " " + e.getActionCommand().toLowerCase() + ".");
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

		// Centres the packed dialog: on a 1280x800 screen a 400x200 dialog is placed at (440,
		// 300).
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
		// The recorder is created last, so the no-device message replaces the instructions. Record
		// and Save are then disabled, and only Cancel works.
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
	 * The temp file is created lazily, so repeated calls within one take return the same file.
	 * QTRecorder.startRecording clears the field first to force a new file.
	 */
	protected QTFile getQTFile() throws QTException, IOException {
		if (file == null) {
			file = FileManager.createTempFile(null, "capture", ".mov", true);
		}
		return MiscQT.getQTFile(file, true);
	}

	protected void stopRecording() throws QTException, IOException {
		// With no input device there is no recorder, and nothing to stop.
		if (recorder == null)
			return;
		// The controls are updated before the grabber stops. A new recorder is then swapped in
		// because the old recorder's idle thread cannot be restarted. If building it throws, the
		// exception reaches the button handler.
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
	 * The file is deleted here and again inside QTRecorder.startRecording, which also clears the
	 * field before creating the next temp file.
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
		// The spinner column has weight 1 and the label column weight 10, so 110 px of extra width
		// gives 10 px to the spinner and 100 px to the label.
		c.weightx = 10.0;

		c.fill = GridBagConstraints.VERTICAL;
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		centerPanel.add(recordingLabel, c);
		text.setText(Messages.getString("QTAudioToolkit.MessageStop"));
		pack();
	}

	/**
	 * Does nothing when no take exists. The movie file is closed once the Movie is built from it,
	 * and the timeline that plays it is disposed when it receives a hidden event.
	 */
	void showMovie() throws QTException, IOException {
		if (file != null) {
			OpenMovieFile movieFile = OpenMovieFile.asRead(getQTFile());
			Movie movie = Movie.fromFile(movieFile);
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
			QTControllerTimeline scrubber = new QTControllerTimeline(movie);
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
