/*
 * Shows a QuickTime movie's play position on a Timeline next to a play/stop button. The button
 * toggles the movie between rate 0 and 1. Dragging the timeline seeks the movie. The updater,
 * scheduled through ActionManager, moves the timeline to the movie's position and refreshes the
 * button. The adjustingTimeline counter keeps the updater's own timeline changes from being
 * treated as seeks. After the panel has been shown once and is then hidden, the updater calls
 * dispose, which stops the updater and drops the movie.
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
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

public class QTControllerTimeline extends JPanel {
  
  Movie movie;
  Timeline timeline;
  
  /**
   * Test harness: asks for a file, opens a QuickTime session and shows the file's movie in this
   * panel.
   */
  public static void main(String[] arg) {
    PreferenceManager.initialize("Test.prefs",null);
    JFrame frame = new JFrame();
    FileDialog fileDialog = new FileDialog(frame);
    fileDialog.show();
    
    try {
      QTSession.open();
      QTFile f = new QTFile(fileDialog.getDirectory()+File.separator+fileDialog.getFile());
      System.out.println(f+" "+f.exists());

      OpenMovieFile open = OpenMovieFile.asRead(f);
      Movie movie = Movie.fromFile(open);

      QTControllerTimeline qtl = new QTControllerTimeline(movie);
      frame.getContentPane().add(qtl);
    } catch (Exception e) {
      e.printStackTrace();
    }
    frame.pack();
    frame.setVisible(true);
  }
  
  JButton play = new JButton(Messages.getString("QTControllerTimeline.StartButton")); //$NON-NLS-1$
  JLabel label = new JLabel();
  
  public void dispose() {
    ActionManager.stopRunnable(updater);
    movie = null;
    
  }
  
  public QTControllerTimeline(Movie movie) {
    this.movie = movie;
    
    timeline = new Timeline(1, 100,5, 25,25);
    timeline.setPreferredSize(new Dimension(200, timeline.getPreferredSize().height));
    setLayout(new java.awt.GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0.0;
    c.weighty = 1.0;
    // The button spans both grid rows; the timeline takes row 0 of the next column.
    c.gridheight=2;
    add(play, c);
    play.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          Movie movie = QTControllerTimeline.this.movie;
          if (movie.getRate()==0) {
            // A movie stopped at its end is rewound first, so pressing play restarts it.
            if (movie.getTime()==movie.getDuration()) {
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
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    c.gridx++;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.gridheight = 1;
    add(timeline, c);
    c.gridy++;
    c.anchor = c.EAST;
    c.weightx = 0;
    timeline.setTimeIndicator(label);
    timeline.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // Events caused by the updater's own setIndex are ignored, so only user moves seek.
        if (adjustingTimeline>0) return;
        try {
          Movie movie = QTControllerTimeline.this.movie;
          movie.stop();
          // Index fraction maps to movie time; e.g. index 50 of 100 ticks in a 6000-unit movie
          // seeks to 3000.
          float p = ((float)timeline.getIndex())/timeline.getTotalTicks();
          movie.setTimeValue((int)(movie.getDuration()*p));
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    });
    timeline.setSelectable(false);
    TaskAllMovies.addMovieAndStart();
    ActionManager.scheduleTimedRunnable(updater, 100);
  }
  
  boolean hasShown=false;
  Runnable updater = new Runnable() {
    public void run() {
      // hasShown keeps the panel from disposing itself before it has first appeared.
      if (!isShowing() && hasShown) {
        dispose();
        return;
      }
      if (isShowing()) hasShown = true;
      adjustingTimeline ++;
      try {
        Movie movie=QTControllerTimeline.this.movie;
        float p = ((float)movie.getTime())/movie.getDuration();
        // Movie time maps to an index; e.g. time 1500 of 6000 with 100 ticks gives 25. The index
        // is left alone while the user is dragging.
        int i = (int)(p*timeline.getTotalTicks());
        if (!timeline.isValueAdjusting())
          timeline.setIndex(i);
        
        if (movie.getTime()==movie.getDuration()) {
          // At the end the rate is forced to 0, so the button switches back to play.
          if (movie.getRate()!=0) movie.setRate(0);
        }
        float rate = movie.getRate();
        if (rate==0) {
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
  
  /**
   * Above zero only while the updater is changing the timeline.
   */
  private int adjustingTimeline = 0;
}
