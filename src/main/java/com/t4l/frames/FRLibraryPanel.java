/*
 * Adapts the library panel for Frames: a tutorials folder is added to the special folders, chosen
 * entries load on a background thread, and the browse dialog filters for images and audio. Audio
 * files go to the window's audio handling, while other files and downloaded URLs become visual
 * members placed at the chosen point. Cancelling the browse dialog raises UserCancelledException
 * instead of returning null.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.audio.AudioUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.resources.Messages;
import com.t4l.visual.VisualMember;

import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;

/** a customized library panel to handle the browse button and audio files*/
public class FRLibraryPanel extends LibraryPanel{

    FRWindow frame;
    CombinedFilenameFilter frLibraryFilter;
    public FRLibraryPanel(FRWindow frame){
        super(frame);
        this.frame = frame;
    }

    public void buildSpecialFolders(){
        super.buildSpecialFolders();
        //add the tutorial directory to the special folders if tutorial is set to visible
        if(PreferenceManager.roaming.getBoolean(KEY_TUTORIAL, true)){
            File tutorials = MiscIO.getMediaDirectory("Tutorials");
            File framesFolder = new File(tutorials,"Frames");
            if(framesFolder!=null && framesFolder.exists() && framesFolder.canRead())
                addSpecialFolder(createLibraryObject(framesFolder));
        }
    }

    /**
     * Loading runs on a new thread so downloads and decoding do not block the caller; any
     * exception is printed and nothing is added.
     */
    protected void fileSelected(final String name, final Object obj, final Point2D point){
        Thread thread = new Thread(){
            public void run(){
                try{
                    VisualMember[] members = null;
                    if(obj instanceof File){
                        File file = (File)obj;
                        // An audio file is handed to the window and members stays null, so nothing
                        // else is inserted for it.
                        if(AudioUtilities.getFilenameFilter().accept(file.getParentFile(), file.getName()))
                            frame.addAudioFile(file,name);
                        else
                            members = VisualMember.createVisualMember(file,null);
                    }
                    else if(obj instanceof ExtendedURL){
                        URL url = ((ExtendedURL)obj).getURL();
                        String fileName = url.getFile();
                        // Keeps only the last path segment for the progress dialog title; e.g.
                        // "/lib/clips/dog.png" becomes "dog.png".
                        if(fileName.indexOf("/")!=-1)
                            fileName = fileName.substring(fileName.lastIndexOf("/")+1, fileName.length());
                        FeedbackMonitor monitor = frame.showFeedbackMonitor(fileName,frame.strings.getString("LibraryDownloadingFileDialogTitle"));
                        monitor.setProgress(0);
                        // The progress dialog closes even when the download or decoding fails.
                        try{
                            members = VisualMember.createVisualMember(url, monitor);
                            monitor.setProgress(0);
                        }
                        finally{ monitor.finish(); }
                    }
                    if(members!=null && members.length>0){
                        // With a name given, every created member is unlocked, renamed to it and
                        // tagged as a library member.
                        if(name!=null){ //rename member
                            for(int i=0; i<members.length; i++){
                                members[i].setLocked(false);
                                members[i].setName(name);
                                members[i].setValue("library member","true",true);
                            }
                        }
                        frame.add(members, point, 0);
                    }
                }
                catch(Exception e){ e.printStackTrace();  }
            }
        };
        thread.start();
    }

    protected File browseForFile(){
        // The combined image and audio filter is built once and reused by later browses.
        if(frLibraryFilter == null){
            frLibraryFilter = new CombinedFilenameFilter(
                    Tech4Learning.getGraphicImageFileFilter(),
                    AudioUtilities.getFilenameFilter(),
                    Messages.getString("LibraryPanel.FileChooser")
            );
        }
        File file = MiscIO.openFileDialog(null, frame, frLibraryFilter, Messages.getString("LibraryPanel.FileChooser"));
        if(file==null)
            throw new UserCancelledException();
        else
            return file;
    }

    
    
}
