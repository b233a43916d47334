/*
 * Wraps a QuickTime sequence grabber that renders camera frames into an offscreen graphics world
 * and publishes them as a BufferedImage. getSetupError builds the graphics world, the image
 * wrapper, the grabber and its video and sound channels on first use, then starts the preview and
 * switches to active mode. Active mode starts a background thread that idles the grabber about
 * every 20 ms while the mode is active or recording; after each idle it copies the frame into bi
 * and notifies change listeners. The mode field is shared with that thread, and going inactive
 * waits until the thread has exited. The thread, the buttons, setup and dispose lock on the
 * grabber object itself.
 */
package com.t4l.frames.capture;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTImage;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

public class QTVideoCapture extends AbstractVideoCapture {

  public static Strings strings = new Strings("com/t4l/frames/capture/QTVideoCapture");

  /**
   * Platform flags found by a case-insensitive substring match on the os.name property.
   */
  public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
  public static boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;

  QTImage qtImage;
  /**
   * Filled lazily by getControls with the input label and the options button.
   */
  JPanel controls = new JPanel(new GridBagLayout());
  JButton button = new JButton(strings.get("EDIT_SETUP_1"));
  JButton optionsButton = new JButton(strings.get("EDIT_SETUP_2"));
  JLabel inputLabel = new JLabel(strings.get("INPUT_LABEL"));

  /**
   * Loop run by each thread started when entering active mode; created in the constructor.
   */
  Runnable grabber;

  public JPanel getControls() {
    if (controls.getComponentCount() == 0) {
      GridBagConstraints c = new GridBagConstraints();

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 1;
      c.insets = new Insets(3,3,3,3);
      controls.add(inputLabel,c);
      c.gridx++;
      c.weightx = 1;
      controls.add(optionsButton,c);

    }
    return controls;
  }

  private Thread grabberThread = null;
  Dimension bounds;
  QDRect qdBounds;
  quicktime.std.sg.SequenceGrabber mGrabber;
  quicktime.std.sg.SGVideoChannel mVideo;
  quicktime.std.sg.SGSoundChannel mSound;
  /**
   * Counter raised for the length of each getSetupError call and lowered in its finally block.
   */
  int settingUp = 0;
  QDGraphics gworld;

  private Thread warmupThread;

  /**
   * Stops the grabber if it is previewing or recording, without changing mode. The grabber thread
   * keeps looping, but its idle step is skipped because the grabber is in neither mode.
   */
  protected void suspend() throws QTException {
    if (mGrabber != null) {
      synchronized (mGrabber) {
        if (mGrabber.isPreviewMode()||mGrabber.isRecordMode()) {
          mGrabber.stop();
        }
      }
    }
  }

  /**
   * Mode values read by the grabber thread: 1 and 3 keep it running, 2 makes it exit.
   */
  public static final int MODE_ACTIVE = 1;
  public static final int MODE_RECORD = 3;
  public static final int MODE_INACTIVE = 2;
  int mode = MODE_INACTIVE;
  /**
   * Latest frame. It is replaced by the grabber thread after each idle and returned by
   * getPlaythroughImage.
   */
  BufferedImage bi;

  /**
   * Active mode starts a new grabber thread on each call. Inactive mode waits in 10 ms steps until
   * the previous thread has seen the new mode and exited. Record mode only changes the field, so a
   * running thread carries on.
   */
  private void setMode(int mode) {
    this.mode = mode;
    if (mode == MODE_ACTIVE) {
      grabberThread = new Thread(grabber);
      grabberThread.start();
    } else if (mode == MODE_INACTIVE) {
      while (true) {
        if ( (grabberThread != null) && (grabberThread.isAlive()) ) {
          try {
            Thread.sleep(10);
          } catch (Exception e) {
            Thread.yield();
          }
        } else {
          break;
        }
      }
    }
  }

  /**
   * Modal device chooser that puts the owner's options combo box in its own layout. OK hands the
   * selected name to the video channel; Cancel only hides the dialog.
   */
  static class OptionsDialog extends JDialog {

    JLabel inputLabel;
    JButton cancelButton;
    JButton okButton;
    final QTVideoCapture owner;

    public OptionsDialog(QTVideoCapture capture, Frame f) {
      super(f,strings.get("DIALOG_TITLE"),true);
      this.owner = capture;
      inputLabel = new JLabel(strings.get("INPUT_LABEL"));
      cancelButton = new JButton(strings.get("CANCEL"));
      okButton = new JButton(strings.get("OK"));
      JPanel controls = new JPanel(new GridBagLayout());
      JPanel buttons = new JPanel(new GridBagLayout());

      getContentPane().setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 0;
      c.weighty = 1;
      c.insets = new Insets(3,3,3,3);
      controls.add(inputLabel,c);
      c.gridx++;
      controls.add(capture.options,c);

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = c.NONE;
      buttons.add(cancelButton,c);
      c.gridx++;
      buttons.add(okButton,c);

      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.fill = c.HORIZONTAL;
      c.insets = new Insets(10,10,10,10);
      getContentPane().add(controls,c);

      c.gridy++;
      c.fill = c.NONE;
      c.anchor = c.EAST;
      getContentPane().add(buttons,c);

      getRootPane().setDefaultButton(okButton);
      setResizable(false);

      okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          OptionsDialog.this.setVisible(false);
          // The chosen device is handed to the video channel.
          try {
            owner.mVideo.setDevice((String)owner.options.getSelectedItem());
          } catch (QTException e1) {
            ErrorManager.println(e1);
          }
        }
      });

      cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          OptionsDialog.this.setVisible(false);
        }
      });
    }

    /**
     * Refills the shared combo box from the video channel's device list, and preselects the
     * current device when the list reports more than one entry. It returns false after logging a
     * QuickTime error, so the dialog stays hidden. The video channel must already exist, which
     * getSetupError ensures.
     */
    public boolean updateControls() {
      try {
        SGDeviceList list = owner.mVideo.getDeviceList(0);
        owner.options.removeAllItems();

        for (int a=0;a<list.getCount();a++) {
          String name = list.getDeviceName(a).getName();
          owner.options.addItem(name);
        }
        int i = list.getSelectedIndex();
        if (list.getSize() > 1) {
          owner.options.setSelectedIndex(i);
        }
        return true;
      } catch (QTException e) {
        ErrorManager.println(e);
      }
      return false;
    }
  }

  OptionsDialog optionsDialog;

  public QTVideoCapture(ApplicationFrame frame,Dimension d) {

    // Copies d so that later changes to the caller's Dimension don't reach bounds; no QuickTime
    // object exists until getSetupError runs.
    this.bounds = new Dimension(d.width,d.height);
    optionsDialog = new OptionsDialog(this,frame);

    optionsButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

        // show() on the modal dialog returns only once the dialog is hidden, so the preview is
        // stopped and restarted after either OK or Cancel. The grabber must already exist, since
        // both blocks lock on it.
        if (optionsDialog.updateControls()) {
          optionsDialog.pack();
          optionsDialog.setLocationRelativeTo(getControls().getRootPane());
          optionsDialog.show();
          try {
            synchronized (mGrabber) { mGrabber.stop(); }
          } catch (QTException e1) {
            e1.printStackTrace();
          }
          try {
            synchronized (mGrabber) { mGrabber.startPreview(); }
          } catch (QTException e1) {
            e1.printStackTrace();
          }
        }
      }
    });

    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          synchronized (mGrabber) { mGrabber.stop(); }
        } catch (QTException e1) {
          e1.printStackTrace();
        }
        changeVideoSettings();
        try {
          synchronized (mGrabber) { mGrabber.startPreview(); }
        } catch (QTException e1) {
          e1.printStackTrace();
        }
      }
    });

    grabber = new Runnable() {

      public void run() {
        boolean notify = false;
        while (true) {
          // The mode is checked at the top of each pass, so setMode(MODE_INACTIVE) takes effect
          // within one pass of about 20 ms plus any idle call in progress.
          if ( (mode !=  MODE_ACTIVE) && (mode != MODE_RECORD) ) {break;}
          notify = false;
          try {
            if (mGrabber != null) {
              synchronized (mGrabber) {
                // Checked again under the lock. idle runs only when the grabber is previewing or
                // recording, reports more work, and the mode is still active or recording.
                if ( (mGrabber != null)
                    && (mGrabber.isPreviewMode()||mGrabber.isRecordMode())
                    && (mGrabber.idleMore())
                    && ( (mode ==  MODE_ACTIVE) || (mode ==  MODE_RECORD) )) {
                  mGrabber.idle();
                  notify = true;
                }
              }
            }
          } catch (Throwable t) {
            boolean ignore = false;
            if (t instanceof QTException) {
              QTException qte = (QTException)t;
              // This one QuickTime error code is dropped without logging; any other throwable is
              // logged and the loop goes on.
              if (qte.errorCode() == -2209) {
                ignore = true;
              }
            }
            if (!ignore) {
              ErrorManager.println(t);
            }
          }
          // The frame copy and listener notification run outside the grabber lock.
          if (notify) {
            bi = qtImage.getImage();
            fireChangeListeners();
          }
          try {
            Thread.sleep(20);
          } catch (Exception e) {
            Thread.yield();
          }
        }
      }
    };
  }

  /**
   * Shows QuickTime's own video settings dialog and stores the chosen data source's name under
   * qtvideo.videoName in the roaming preferences. On a QuickTime error the error is logged and
   * nothing is stored.
   */
  protected void changeVideoSettings() {
    try {
      mVideo.settingsDialog();

      PreferenceManager.roaming.setString("qtvideo.videoName",
                                          mVideo.getDataSourceName().mName);
    } catch (QTException e) {
      ErrorManager.println(e);
    }
  }

  JComboBox options = new JComboBox();

  /**
   * Returns null once capture is running, or a message describing the failure after dispose has
   * freed whatever was built. Each object is created only when missing, so a repeated call reuses
   * the graphics world, image wrapper, grabber and channels. bounds and qdBounds are updated on
   * every call, but qdBounds only reaches a newly made video channel.
   */
  public String getSetupError(Dimension d) {
    settingUp++;
    try {

      bounds = new Dimension(d.width,d.height);
      qdBounds = new QDRect(bounds.width,bounds.height);
      QDRect qdRect = new QDRect(0,0,bounds.width,bounds.height);
      if (gworld == null) {
        gworld=new QDGraphics (32,qdRect);
      }
      if (qtImage == null) {
        qtImage = new QTImage(bounds,gworld);
      }
      boolean newlyMade = false;

      // A new grabber draws into the offscreen graphics world; newlyMade marks that the one-time
      // preparation below is still needed.
      if (mGrabber == null) {
        mGrabber = new quicktime.std.sg.SequenceGrabber();
        mGrabber.setGWorld(gworld,null);
        newlyMade = true;
      }
      synchronized (mGrabber) {
        if (mVideo == null) {
          mVideo = new quicktime.std.sg.SGVideoChannel(mGrabber);

          mVideo.setBounds(qdBounds);
          mVideo.setUsage(7);
        }

        if (mSound == null) {
          mSound = new quicktime.std.sg.SGSoundChannel(mGrabber);
          SGDeviceList dl = mSound.getDeviceList(0);
          mSound.setVolume(1);
          dl.getDeviceName(0);
          mSound.setUsage(1);
        }
        // A new grabber is prepared, then briefly started recording and stopped; a QuickTime error
        // from that start and stop is ignored.
        if (newlyMade) {
          mGrabber.prepare(true,true);
          try {
            synchronized (mGrabber) {
              mGrabber.startRecord();
              mGrabber.stop();
            }
          } catch (QTException qte) {
            //silently eat
          }
        }
        // Preview starts only when it is not already running, and the graphics world is set again
        // after it starts.
        if (!mGrabber.isPreviewMode()) {
          mGrabber.startPreview();
          mGrabber.setGWorld(gworld,null);
        }
      }
      // Active mode starts the grabber thread, and getPlaythroughImage fills bi with a first frame
      // if none is cached.
      setMode(MODE_ACTIVE);
      getPlaythroughImage();
    } catch (Exception e) {
      dispose();
      return describeError(e);

    } finally {
      settingUp--;
    }

    return null;
  }

  /**
   * Logs the exception and returns its toString text, unless it is a QuickTime error with one of
   * three handled codes, which map to fixed messages. For one of these codes the message differs
   * between Windows and other systems.
   */
  private String describeError(Exception e) {
    ErrorManager.getStackTrace(e);
    String msg = e.toString();
    ErrorManager.println(e);
    if (e instanceof QTException) {
      QTException qte = (QTException)e;
      if (qte.errorCode() == -9405) {
        if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
          msg = strings.get("NO_CAMERA_MESSAGE_1");
        } else {
          msg = strings.get("NO_CAMERA_MESSAGE_2");
        }
      } else if (qte.errorCode() == -9402) {
        msg = "Attempt to switch to an illegal mode.";
      } else if (qte.errorCode() == -230) {
        msg = strings.get("NO_CAMERA_MESSAGE_3");
      } else{
        ErrorManager.println(e);
      }
    } else {
      ErrorManager.println(e);
    }
    return msg;
  }

  /**
   * Tears down once; a step that throws is logged and ends the teardown, as the objects it reached
   * are already half released. Channels are disposed through the grabber before the grabber and the
   * channel objects themselves are released.
   */
  public void dispose() {
    boolean allCleanedUp = false;
    // The body runs once: both the normal path and the catch set allCleanedUp to true.
    while ( !allCleanedUp ) {
      allCleanedUp = false;
      // Ending the grabber thread first means no idle call runs during teardown.
      setMode(MODE_INACTIVE);
      try {
        if (this.mGrabber != null) {
          synchronized (mGrabber) {
            if (this.mGrabber.isRecordMode() || this.mGrabber.isPreviewMode()) {
              this.mGrabber.stop();
            }
            if (mSound != null) {
              mGrabber.disposeChannel(mSound);
            }
            if (mVideo != null) {
              mGrabber.disposeChannel(mVideo);
            }
            mGrabber.release();
            mGrabber.disposeQTObject();
            // Clearing the field lets a later getSetupError build and prepare a new grabber.
            mGrabber = null;
          }
        }
        if (mVideo != null) {
          mVideo.disposeQTObject();
          mVideo = null;
        }
        if (mSound != null) {
          mSound.disposeQTObject();
          mSound = null;
        }
        if (gworld != null) {
          gworld.disposeQTObject();
          gworld = null;
        }
        qtImage = null;
        mGrabber = null;
        allCleanedUp = true;
      } catch (Throwable t) {
        ErrorManager.println(t);
        allCleanedUp = true;
      }
      setMode(MODE_INACTIVE);
    }
  }

  /**
   * Returns the cached frame and reads the image wrapper only when none is cached. Any failure,
   * including a null wrapper before setup, is swallowed, and the current bi, possibly null, is
   * returned.
   */
  public BufferedImage getPlaythroughImage() {
    try {
      if (bi == null) {
        bi = qtImage.getImage();
      }
    } catch (Throwable t) {
    }
    return bi;
  }

  public BufferedImage getSnapshotImage() {
    return super.getSnapshotImage();
  }

  /**
   * Only starts the grabber thread; it does not call startPreview on the grabber, which
   * getSetupError does.
   */
  public void startPreviewing() throws Exception {
    setMode(MODE_ACTIVE);
  }

  /**
   * Waits for the grabber thread to end but leaves the grabber itself running; suspend and dispose
   * are what stop it.
   */
  public void stopPreviewing() throws Exception {
    setMode(MODE_INACTIVE);
  }

}
