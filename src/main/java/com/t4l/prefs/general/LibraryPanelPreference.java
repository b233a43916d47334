/*
 * Builds a preference pane for the media library panel. It has a two-column grid of checkboxes,
 * one for each library key the frame reports, plus a list of folders the user added. load sets
 * each checkbox from the roaming preferences, falling back to the frame's default, and rebuilds
 * the folder list from the KEY_DIRECTORIES family. save writes both back, deleting that family
 * first so that folders removed in the pane do not remain. The add and delete buttons keep
 * libraryTable, which maps a displayed name to an absolute path, in step with the list model.
 */
package com.t4l.prefs.general;

import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.resources.Messages;
import com.t4l.swing.library.LibraryPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class LibraryPanelPreference extends Preference {
  JLabel showLibraryLabel = new JLabel(Messages.getString("prefsShowLibrariesLabel")),
         addLibraryLabel = new JLabel(Messages.getString("prefsAddLibrariesLabel"));
  JButton addLibraryButton = new JButton(Messages.getString("prefsAdd")),
          deleteLibraryButton = new JButton(Messages.getString("prefsDelete"));
  /**
   * Holds the same keys as libraryTable; add, delete and load each update both.
   */
  JList libraryList = new JList(new DefaultListModel());
  
  /**
   * Ordered by visible label, not key, so a TreeSet treats two boxes with equal text as duplicates
   * and keeps only the first.
   */
  static class LibraryCheckBox extends JCheckBox implements Comparable {
    String key;
    final LibraryPanelPreference owner;
    public LibraryCheckBox(LibraryPanelPreference preference, String key) {
      super(preference.getLocalizedName(key));
      this.owner = preference;
      this.key = key;
    }
    public String getKey() {
      return key;
    }
    public int compareTo(Object obj) {
      String s1 = getText(), s2 = ((LibraryCheckBox)obj).getText();
      return s1.compareTo(s2);
    }
  }
  /**
   * Returns the display name for a media library key, or the key
   * itself if no localized name is known.
   */
  public String getLocalizedName(String key) {
    // key must be non-null, because each test calls key.equals; an unmatched key is returned
    // unchanged at the end.
    if (key.equals(LibraryPanel.KEY_ANIMATIONS)) {
      return Messages.getString("prefsAnimLabel");
    }
    else if (key.equals(LibraryPanel.KEY_BUTTONS)) {
      return Messages.getString("prefsButtonLabel");
    }
    else if (key.equals(LibraryPanel.KEY_CLIPART)) {
      return Messages.getString("prefsClipArtLabel");
    }
    else if (key.equals(LibraryPanel.KEY_PHOTOS)) {
      return Messages.getString("prefsPhotosLabel");
    }
    else if (key.equals(LibraryPanel.KEY_SOUNDS)) {
      return Messages.getString("prefsSoundsLabel");
    }
    else if (key.equals(LibraryPanel.KEY_TUTORIAL)) {
      return Messages.getString("prefsTutorialLabel");
    }
    else if (key.equals(LibraryPanel.KEY_ITUNES)) {
      return "iTunes";
    }
    else if (key.equals(LibraryPanel.KEY_IPHOTO)) {
      return "iPhoto";
    }
    else if (key.equals(LibraryPanel.KEY_PICS4LEARNING)) {
      return "Pics4Learning";
    }
    else if (key.equals(LibraryPanel.KEY_MYDOCUMENTS)) {
      // Uses the folder's last path element, replaced by MiscIO's localized form when one exists.
      // If the folder does not exist, the key itself is returned below.
      File f = new File(MiscIO.mydocuments);
      if (f!=null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if (l!=null) {
          name = l;
        }
        return name;
      }
    }
    else if (key.equals(LibraryPanel.KEY_MYPICTURES)) {
      File f = new File(MiscIO.mypictures);
      if (f!=null && f.exists()) {
        String name = f.getName();
        String l = MiscIO.getLocalizedName(name);
        if (l!=null) {
          name = l;
        }
        return name;
      }
    }
    return key;
  }
  JPanel panel;
  /**
   * Maps each displayed folder name to its absolute path; Hashtable accepts no null keys or
   * values.
   */
  Hashtable libraryTable = new Hashtable();
  ApplicationFrame frame;
  TreeSet librarySet = new TreeSet();
  public LibraryPanelPreference(ApplicationFrame frame) {
    super(LIBRARY_GROUP);
    this.frame = frame;
    panel = new JPanel(new GridBagLayout());
    
    // A null array from the frame leaves the pane with no checkboxes.
    String[] list = frame.getMediaLibraryKeys();
    if (list!=null) {
      for (int i=0;i<list.length;i++) {
        LibraryCheckBox lcb = new LibraryCheckBox(this, list[i]);
        librarySet.add(lcb);
      }
    }
    
    libraryList.setValueIsAdjusting(true);
    libraryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    addLibraryButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        File file = MiscIO.openFolderDialog(null, getHost(), null);
        if (file==null) {
          // Cancelling the folder dialog ends the action by throwing, so nothing is added.
          throw new UserCancelledException();
        }
        // Entries are keyed by the folder name; another folder of a name already listed gets a
        // numbered key, so both paths are kept, and a folder listed already is not listed again.
        String key = file.getName();
        // Example: adding /a/Photos gives "Photos"; adding /b/Photos then gives "Photos 2"; adding
        // /a/Photos again stops at "Photos", so the list is unchanged and the put rewrites the
        // same path.
        for (int i = 2; libraryTable.containsKey(key) && !file.getAbsolutePath().equals(libraryTable.get(key)); i++) {
          key = file.getName() + " " + i;
        }
        DefaultListModel model = (DefaultListModel)libraryList.getModel();
        if (!libraryTable.containsKey(key)) {
          model.addElement(key);
        }
        libraryTable.put(key, file.getAbsolutePath());
      }
    });
    
    deleteLibraryButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The button is enabled only while a row is selected, through the selection listener and
        // load, so a value is present here.
        Object obj = libraryList.getSelectedValue();
        String k = (String)obj;
        libraryTable.remove(k);
        DefaultListModel model = (DefaultListModel)libraryList.getModel();
        model.removeElement(obj);
      }
    });
    
    libraryList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        deleteLibraryButton.setEnabled(libraryList.getSelectedIndex()>-1);
      }
    });
    
    JScrollPane scrollingList = new JScrollPane(libraryList);
    scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0.;
    c.weighty = 0.;
    c.fill = GridBagConstraints.NONE;
    c.gridwidth = 2;
    panel.add(showLibraryLabel, c);
    c.gridwidth = 1;
    c.gridy++;
    c.insets = new Insets(3, 6, 3, 6);
    // The first column takes floor(n/2) boxes. For 9 boxes, (int)(3.5) is 3, so the switch comes
    // after the fourth box: 4 boxes in the first column, 5 in the second.
    int setSize = librarySet.size();
    Iterator iter;
    int ctr;
    iter = librarySet.iterator();
    ctr = 0;
    while (iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      panel.add(b, c);
      // after half of the checkboxes, continue in the second column
      if (ctr++ ==(int)( (setSize*.5)-1) ) {
        c.gridx++;
        c.gridy = 1;
      }
      else {
        c.gridy++;
      }
    }
    // With at least two boxes, the second column is the longer one, so continuing from its row
    // places the label below both columns.
    c.gridy++;
    c.gridy++;
    
    c.gridx = 0;
    c.gridwidth = 2;
    c.insets = new Insets(3, 3, 3, 3);
    panel.add(addLibraryLabel, c);
    c.insets = new Insets(3, 6, 3, 6);
    c.gridy++;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1.;
    c.weighty = 1.;
    // Weights of 1 in both directions give the folder list all of the spare space.
    panel.add(scrollingList, c);
    c.anchor = GridBagConstraints.CENTER;
    c.insets = new Insets(3, 3, 3, 3);
    c.gridy++;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.;
    c.weighty = 0.;
    // GridLayout(1, 0) places the buttons in one row at equal widths.
    JPanel cpanel = new JPanel(new GridLayout(1, 0));
    cpanel.add(deleteLibraryButton);
    cpanel.add(addLibraryButton);
    panel.add(cpanel, c);
  }
  public void load() throws Exception {
      
    Iterator iter;
    iter = librarySet.iterator();
    while (iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      // Each library's flag is stored under its own key and defaults to the frame's state for that
      // library.
      b.setSelected(PreferenceManager.roaming.getBoolean(b.getKey(), frame.getMediaLibraryDefaultState( b.getKey() )));
    }
    deleteLibraryButton.setEnabled(false);
    // Both the table and the model are cleared, so loading again does not duplicate entries.
    libraryTable.clear();
    DefaultListModel model = (DefaultListModel)libraryList.getModel();
    model.removeAllElements();
    Properties props = PreferenceManager.roaming.getFamily(LibraryPanel.KEY_DIRECTORIES);
    Enumeration keyEnum = props.keys();
    while (keyEnum.hasMoreElements()) {
      String key = (String)keyEnum.nextElement();
      String value = props.getProperty(key);
      // Removes the family name and its dot, so a stored key of KEY_DIRECTORIES followed by
      // ".Photos" becomes "Photos", the form save writes back.
      key = key.substring(LibraryPanel.KEY_DIRECTORIES.length()+1);
      libraryTable.put(key, value);
      model.addElement(key);
    }
  }
  public boolean save() throws Exception {
    Iterator iter;
    iter = librarySet.iterator();
    while (iter.hasNext()) {
      LibraryCheckBox b = (LibraryCheckBox)iter.next();
      PreferenceManager.roaming.setBoolean(b.getKey(), b.isSelected());
    }
    // The whole family is cleared first, so only folders still in libraryTable are stored.
    PreferenceManager.roaming.deleteFamily(LibraryPanel.KEY_DIRECTORIES);
    Enumeration keyEnum = libraryTable.keys();
    while (keyEnum.hasMoreElements()) {
      String key = (String)keyEnum.nextElement();
      String value = (String)libraryTable.get(key);
      PreferenceManager.roaming.setString(LibraryPanel.KEY_DIRECTORIES+"."+key, value);
    }
    return true;
  }
  public boolean isDirty() {
    return false;
  }
  public JPanel getPanel() {
    return panel;
  }
}
