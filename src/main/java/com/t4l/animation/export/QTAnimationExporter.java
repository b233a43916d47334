/*
 * Exports animations through QuickTime helpers, which are enabled only when QuickTime for Java is
 * detected. Before every call to the helper, the short type names 3GP, MP4 and DV are mapped to
 * 3GPP, MPG4 and DVC. Settings are stored under one fixed name unless an export ID is given. Mac
 * systems also offer mp4 and 3gp.
 */
package com.t4l.animation.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

public class QTAnimationExporter implements AnimationExporter {
    /**
     * This is the settings name that the helper uses to store and read the user's choices.
     */
    private static final String SETTINGS_NAME = "user.choice";

    private String[] createMovieTypes(){
        if(OSTricks.usingMac){
            return new String[] { "mov", "avi", "dv", "mp4", "3gp" };
        }else{
            return new String[]{ "mov", "avi", "dv" };
        }
    }
    
    /**
     * The field initializer runs before the constructor body, so the constructor can still empty
     * this list.
     */
    String[] movieTypes = createMovieTypes();

    QTUtils utils;
    
    public QTAnimationExporter() {
        boolean success = QTMiddleMan.isQTJavaInstalled();
        
        if(!success){
            // Without QuickTime no types are offered, and utils stays null.
            movieTypes = new String[0];
        }else{
            utils = new QTUtils();
        }
    }

    public String getAtomData(String fileType, PreferenceManager pm) {
        // Matching ignores case, so "mp4" becomes "MPG4". Other types pass through unchanged.
        if(fileType.toUpperCase().equals("3GP")) fileType = "3GPP";
        if(fileType.toUpperCase().equals("MP4")) fileType = "MPG4";
        if(fileType.toUpperCase().equals("DV")) fileType = "DVC";
        return utils.getAtomData(fileType, SETTINGS_NAME, pm);
    }

    public boolean isMovieTypeEditable(String movieType) {
        return true;
    }

    public boolean editMovieType(String fileType, JFrame parent, Animation a, PreferenceManager prefs){
        if(fileType.toUpperCase().equals("3GP")) fileType = "3GPP";
        if(fileType.toUpperCase().equals("MP4")) fileType = "MPG4";
        if(fileType.toUpperCase().equals("DV")) fileType = "DVC";
        return utils.changeMovieSettings(fileType, SETTINGS_NAME, parent, a, prefs);
    }
    
    public Object[] getMovieTypeDescription(String fileType, PreferenceManager pm){
        if(fileType.toUpperCase().equals("3GP")) fileType = "3GPP";
        if(fileType.toUpperCase().equals("MP4")) fileType = "MPG4";
        if(fileType.toUpperCase().equals("DV")) fileType = "DVC";
        return utils.getDescription(fileType, SETTINGS_NAME, pm);
    }
    
    public String[] getMovieTypes(){
        return movieTypes;
    }

    public File exportMovie(Animation a, 
                            String ID, 
                            FeedbackMonitor fm, 
                            File dest,
                            PreferenceManager prefs){
        try{
            // The export type comes from the destination file's suffix, not from the ID.
            String fileType = MiscIO.getSuffix(dest);
            if(fileType.toUpperCase().equals("3GP")) fileType = "3GPP";
            if(fileType.toUpperCase().equals("MP4")) fileType = "MPG4";
            if(fileType.toUpperCase().equals("DV")) fileType = "DVC";
            if(ID==null) ID = SETTINGS_NAME;
            return utils.exportMovie(a, fm, fileType, ID, false, dest, prefs);
        }catch(UserCancelledException e){
            // The monitor is cancelled on both cancellation and failure. Cancellation is rethrown,
            // while any other Throwable is printed and yields null.
            fm.cancel();
            throw e;
        }catch(Throwable t){
            fm.cancel();
            t.printStackTrace();
            return null;
        }
    }
}
