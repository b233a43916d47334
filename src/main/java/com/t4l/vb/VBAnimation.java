package com.t4l.vb;

import com.obberex.ArchiveReader;
import com.obberex.XMLDoc;
import com.obberex.audio.AudioTrack;
import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.event.ProgressListener;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredFileInputStream;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class VBAnimation implements Serializable {
    public static final float versionNumber = 2.0005f;

    public VisualTreeAnimation convertToVisualAnimation() {
        VisualTreeAnimation ret = new VisualTreeAnimation(frames.convertToVisualCanvasGroup());
        // Tracks 0 and 1 are created through getAudioTrack if they are missing.
        ret.add(getAudioTrack(0).toT4LTrack());
        ret.add(getAudioTrack(1).toT4LTrack());
        return ret;
    }

    /* =================== CONSTANTS ==========================================*/

    public static String CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
    public static String LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
    public static String FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";

    /* ===================== VARIABLES =========================================*/
    String frameSize = PreferenceManager.roaming.getString("VideoBlender.frameSize", CUSTOM_FRAME_SIZE);
    /**
     * The frames of the animation.
     */
    VBFrameGroup frames;
    String name;
    int effectiveWidth, effectiveHeight, width, height; //height & width is what the user sets the animation to
    //effectiveWidth & effectiveHeight is what the animation can actually be

    public File file;
    public int blankFrameCtr = 1; //number to display on new frames.
    public int snapshotFrameCtr = 1;
    Vector audioTracks = new Vector();    //a vector of audio tracks
    Properties properties = new Properties();        //the actual properties table, backing the prefs object.
    public PreferenceManager prefs = new PreferenceManager("VB Prefs", properties);

    /* ===================== MISCELLANEOUS ======= ============================*/
    static FeedbackMonitor savingMonitor = null;

    transient Dimension previewSize;

    /* ===================== SERIALIZATION STUFF ==============================*/

    /**
     *    The static feedbackMonitor that provides information on loading and saving.
     */
    public static FeedbackMonitor staticFeedbackMonitor;
    /**
     * Static, so these describe whichever load ran last and are shared by all instances.
     */
    static int incomingFrameCount, incomingFrameTotal;
    static float incomingVersionNumber;
    public static VBAnimation currentInstance;
    protected static int runningTotal;
    /**
     * The classes a VBD's serialized tree may hold; any other class in main.dat is refused.
     */
    static final ObjectInputFilter FILE_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.t4l.vb.*;com.obberex.Joint;com.obberex.AttributeSequence;com.obberex.AttributeSequence$Run;"
            + "com.obberex.audio.AudioTrack;com.t4l.audio.AudioEntry;com.t4l.tree.VectorSelectableNode;"
            + "java.util.Vector;java.util.Hashtable;java.util.Map$Entry;java.io.File;java.net.URL;java.lang.Object;"
            + "java.lang.Number;java.lang.Integer;java.lang.Long;java.lang.Float;java.lang.Double;java.lang.Boolean;"
            + "java.awt.Dimension;java.awt.Rectangle;java.awt.Point;java.awt.Color;java.awt.Font;"
            + "java.awt.font.TextAttribute;java.text.AttributedCharacterIterator$Attribute;"
            + "java.awt.font.TransformAttribute;java.awt.geom.AffineTransform;!*");

    public Font getDefaultFont() {
        // The Font is built at size 24 and then given the preferred float size through deriveFont,
        // which allows fractional sizes.
        Font f = new Font(prefs.getString("text.defaultFont", "Arial"), prefs.getInt("text.fontStyle", Font.PLAIN), 24);
        float fontSize = prefs.getFloat("text.fontSize", 24f);
        return f.deriveFont(fontSize);
    }

    public boolean isEmpty() {
        if (frames == null) return true;
        // get(0) and get(1) throw when fewer than two tracks are held. The name-and-size
        // constructor adds exactly two.
        if (frames.getFrameCount() == 0 && ((AudioTrack) audioTracks.get(0)).getAudioEntryCount() == 0 && ((AudioTrack) audioTracks.get(1)).getAudioEntryCount() == 0) {
            return true;
        } else return false;
    }

    /**
     * Reads the fields in a fixed order: frame total, preview size, name, effective width and
     * height, width and height, frame size key, file, audio tracks, blank frame counter, then the
     * frame group. The writer has to emit exactly this sequence, since nothing here is keyed by
     * name.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Set before the frame group is read, so currentInstance already refers to the animation
        // being loaded while the tree is deserialized.
        currentInstance = this;
        incomingFrameTotal = in.readInt();
        if (staticFeedbackMonitor != null) {
            staticFeedbackMonitor.setProgress(0);
            staticFeedbackMonitor.setMaximum(incomingFrameTotal);
        }
        incomingFrameCount = 0;
        previewSize = (Dimension) in.readObject();
        name = (String) in.readObject();

        effectiveWidth = in.readInt();
        effectiveHeight = in.readInt();
        width = in.readInt();
        height = in.readInt();

        frameSize = (String) in.readObject();

        file = (File) in.readObject();
        // The stored name is replaced by the file name without its suffix, e.g. "intro.vbd"
        // becomes "intro".
        name = file.getName();
        String suffix = MiscIO.getSuffix(name);
        if (suffix.length() > 0) {
            name = name.substring(0, name.indexOf("." + suffix));
        }
        setName(name);
        audioTracks = (Vector) in.readObject();
        blankFrameCtr = in.readInt();
        frames = (VBFrameGroup) in.readObject();
        frames.setValue("PARENT", this);
        incomingFrameCount = 0;
        // -1 marks that no load is in progress.
        incomingFrameTotal = -1;
        // Documents that lack this value start snapshot numbering at 1.
        if (frames.getValue("SNAPSHOT_FRAME_CTR") == null) {
            snapshotFrameCtr = 1;
        } else {
            snapshotFrameCtr = ((Integer) frames.getValue("SNAPSHOT_FRAME_CTR")).intValue();
        }
    }

    public int getAudioTrackCount() {
        return audioTracks.size();
    }

    /**
     * Returns an AudioTrack corresponding to the index. If the index is beyond
     * the current size of the list of audio tracks (<code>audioTracks</code>)
     * new tracks are added until the desired size is achieved.
     *
     * @param i the index of the AudioTrack.
     * @return the corresponding audio track.
     */
    public AudioTrack getAudioTrack(int i) {
        try {
            // Grows the list up to index i, e.g. i = 3 with two tracks appends two new tracks. A
            // negative index makes elementAt throw. Any exception here is printed and null is
            // returned.
            while (audioTracks.size() - 1 < i) {
                addAudioTrack(new AudioTrack());
            }
            return (AudioTrack) audioTracks.elementAt(i);
        } catch (Exception e) {
            System.err.println("index: " + i + " length: " + audioTracks.size());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Adds an audio track to the animation.
     */
    public void addAudioTrack(AudioTrack a) {
        audioTracks.add(a);
    }

    /* ===================== CONSTRUCTORS ==============================*/


    public static void main(String args[]) {
        File f = MiscIO.openFileDialog(null, new Frame(), new SuffixFileFilter("vbd"), "VBD Documents");

        try {
            PreferenceManager.initialize("VideoBlender.prefs", "sysclock.cfg");
            FeedbackMonitor feedbackMonitor = new FeedbackMonitor("Loading", 0, 100);
            final JDialog d = feedbackMonitor.createDialog(new JFrame(), "Loading", 400L);
            d.pack();
			d.show();
			VBAnimation a = open(f, feedbackMonitor);
			System.out.println(a==null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a VBD document and returns the animation. If an error occurs (such as an IOException)
     * the appropriate exception is thrown. A ClassNotFoundException is thrown if the serialized VBD tree
     * could not be created because the class path does not include this library's jars.
     *
     * @param f               the animation file itself
     * @param feedbackMonitor the monitor that is updated with the loading progress.
     */
    public static VBAnimation open(final File f, FeedbackMonitor feedbackMonitor) throws IOException, ClassNotFoundException {
    	// On failure the stream is closed and the original exception rethrown. On success the
    	// constructor has already closed it.
    	InputStream in = null;
        try
        {
        	in = new MeasuredFileInputStream(f);
        	return new VBAnimation(in, feedbackMonitor);
        } 
        catch(IOException e)
        {
        	try
        	{
        		// If the MeasuredFileInputStream constructor threw, in is still null, and the
        		// resulting NullPointerException is swallowed by the inner catch.
        		in.close();
        	}
        	catch(Exception e2) {}
        	throw e;
        }
        catch(ClassNotFoundException e)
        {
        	try
        	{
        		in.close();
        	}
        	catch(Exception e2) {}
        	throw e;
        }
        catch(RuntimeException e)
        {
        	try
        	{
        		in.close();
        	}
        	catch(Exception e2) {}
        	throw e;
        }
    }

    /**
     * Default constructor to load the animation from an input stream. Throws an exception if the
     * class path does not include the jars or libraries that provide the classes of the serialized
     * animation tree. If any other error occurs, it is thrown as well.
     *
     * @param feedbackMonitor a Swing component that can be updated with progress information.
     * @throws com.t4l.UserCancelledException if the user decides to cancel the load in progress
     *                                        by closing the feedback monitor dialog.
     */
    public VBAnimation(InputStream invb, FeedbackMonitor feedbackMonitor) throws IOException, ClassNotFoundException {
        prefs.addBackup(PreferenceManager.roaming);    //now we can manipulate our preferences

        IOException io = null;
        RuntimeException run = null;
        ZipInputStream in = null;
        ArchiveReader.putFeedbackMonitor(feedbackMonitor);
        boolean vbxHandlingProgress = false;
        ArchiveReader.setProperty("resourcesFinished", "false");
        // With a byte-measured stream, progress is a 0-100 percentage of bytes read. Otherwise it
        // counts ZIP entries against the "file count" from main.xml.
        if (invb instanceof MeasuredFileInputStream) {
            vbxHandlingProgress = true;
            feedbackMonitor.getProgressBar().setMaximum(100);
            ((MeasuredFileInputStream) invb).addProgressListener(new ProgressListener() {
                int lastPercent = 0;
                public void stateChanged(ProgressEvent e) {
                    // Cancelling throws from inside a read, so the load stops wherever the stream
                    // is being read.
                    if (feedbackMonitor.isDone()) throw new UserCancelledException();
                    int x = (int) (100 * e.getProgress());
                    // Only whole-percent changes reach the monitor.
                    if (lastPercent == x) return;
                    // Once main.dat is reached, byte progress no longer updates the bar.
                    if (!ArchiveReader.getProperty("resourcesFinished").equals("true")) feedbackMonitor.setProgress(x);
                    lastPercent = x;
                }
            });
        }

        boolean treeRead = false;
        try {
            in = new ZipInputStream(invb);
            ZipEntry e = in.getNextEntry();
            byte b[] = new byte[2048];
            int c, fileSum = -1, fileCtr = 0;
            boolean loadedPrefs = false;
            Vector names = new Vector();
            while (true) {
				// End of archive. A document without preferences.xml takes the current roaming
				// "VideoBlender" and "text" settings instead.
				if (e == null) {
                    if (!loadedPrefs) {
                        properties.putAll(PreferenceManager.roaming.getFamily("VideoBlender"));
                        properties.putAll(PreferenceManager.roaming.getFamily("text"));
                    }

                	break;
                }
                if (!vbxHandlingProgress) feedbackMonitor.setProgress(fileCtr);
                if (feedbackMonitor.isDone()) throw new UserCancelledException();
                // Entry names are matched ignoring case. Any other name is treated as a resource.
                if (e.getName().equalsIgnoreCase("preferences.xml")) {
                    XMLDoc xml = new XMLDoc(in);
                    properties.putAll(xml.getHashtable());
                    loadedPrefs = true;
                } else if (e.getName().equalsIgnoreCase("main.xml")) {
                    XMLDoc xml = new XMLDoc(in);
                    Hashtable properties = xml.getHashtable();
                    incomingVersionNumber = Float.parseFloat(properties.get("version").toString());
                    fileSum = Integer.parseInt(properties.get("file count").toString());
                    // The maximum is one more than the entry count, e.g. a "file count" of 10
                    // gives 11.
                    if (!vbxHandlingProgress) feedbackMonitor.setMaximum(fileSum + 1);
                } else if (e.getName().equalsIgnoreCase("main.dat")) {
                    feedbackMonitor.getProgressBar().setString("Processing File Structure");
                    ArchiveReader.setProperty("resourcesFinished", "true");
                    ObjectInputStream ois = new ObjectInputStream(in);
                    // The filter must be set before readObject, because objects are resolved as
                    // they are read.
                    ois.setObjectInputFilter(FILE_CLASSES);
                    readObject(ois);
                    treeRead = true;
                } else {
                    // fileSum stays -1 until main.xml has been read. With a "file count" of 10 and
                    // fileCtr 3 the label reads "Processing Resource 2 of 8".
                    feedbackMonitor.getProgressBar().setString("Processing Resource " + (fileCtr - 1) + " of " + (fileSum - 2));
                    String s = e.getName();
					//here we store the file contents in a temporary file
                    File bigFile = null;
                    String suffix = MiscIO.getSuffix(s);
                    try {
						bigFile = FileManager.createTempFile(null, "vbzip", suffix, true);
                        OutputStream bos = new FileOutputStream(bigFile);
                        // read returns -1 at the end of the current entry, not of the archive. A
                        // count of 0 writes nothing.
                        c = 1;
                        while (c != -1) {
                            c = in.read(b, 0, b.length);
                            if (c > 0) bos.write(b, 0, c);
                        }
                        bos.close();
                        ArchiveReader.putFile(s, bigFile);    //putting the file in the ArchiveReader
                    }
                    catch(Exception ex)
                    {
                    	//there was a problem putting the file in the ArchiveReader:
                    	//log it and drop the temporary file.
                    	ErrorManager.println(ex);
                    	if (bigFile!=null && bigFile.exists()) {
                    		bigFile.delete();
                    	}
                    }
                }
                fileCtr++;
                e = in.getNextEntry();
				if(e!=null)
				{
					// A repeated name is only reported. The entry is still processed like any
					// other.
					if(names.contains(e.getName())) {
						System.err.println("*** Duplicate entry name in the ZipInputStream: "+e.getName());
					}
					names.add(e.getName());
				}
            }
        } catch (IOException e) {
            // Exceptions are held until both streams are closed in the finally block, then
            // rethrown, I/O errors first.
            io = e;
        } catch (RuntimeException runtime) {
            run = runtime;
        }
        finally
        {
        	try
        	{
        		if(in!=null) in.close();
        	}
        	catch(IOException e) {}
        	try
        	{
        		if(invb!=null) invb.close();
        	}
        	catch(IOException e) {}
        }
        if (io != null) throw io;
        if (run != null) throw run;
        // Reaching the end without a main.dat entry is an error even if every other entry loaded.
        if (!treeRead) {
            throw new RuntimeException("The VBD document could not be read: the serialized Java tree was not found.");
        }

        paintedBounds = new Rectangle[]{new Rectangle()};
        // Reached only on success. After any exception the ArchiveReader still holds the files put
        // into it during this load.
        ArchiveReader.clear();
    }

    transient Rectangle[] paintedBounds = new Rectangle[]{new Rectangle()};

    public VBAnimation(String name, int x, int y) {

        prefs.addBackup(PreferenceManager.roaming);    //now we can manipulate our preferences
        setName(name);

        properties.putAll(PreferenceManager.roaming.getFamily("VideoBlender"));    //general properties
        properties.putAll(PreferenceManager.roaming.getFamily("text"));    //default font and style

        // A custom frame-size preference overrides the x and y arguments with the stored
        // dimension, or 640x480 if none is stored.
        if (prefs.getString("VideoBlender.frameSize", CUSTOM_FRAME_SIZE).equals(CUSTOM_FRAME_SIZE)) {
            Dimension d = prefs.getDimension("VideoBlender.frameDimension", new Dimension(640, 480));
            x = d.width;
            y = d.height;
        }

        setWidth(x);
        setHeight(y);
        frames = new VBFrameGroup(this);
        frames.setValue("NAME", "Untitled Root Animation");
        addAudioTrack(new AudioTrack());
        addAudioTrack(new AudioTrack());
    }

    /* ===================== ANIMATION METHODS ==============================*/

    public void setFrameGroup(VBFrameGroup g) {
        this.frames = g;
    }

    public VBFrameGroup getFrameGroup() {
        return frames;
    }

    /**
     * This method is just a convenience that simply redirects the method call to the frame group, frames.add(f);
     */
    public void addFrame(VBFrame f) {
        frames.add(f);
    }

    /* ===================== GET/SET METHODS =======================*/
    public String getName() {
        return name;
    }

    /**
     * Returns true if the name actually changed. This does not fire a name changed event so one should be
     * fired if (and only if) this method returns true.
     */
    public boolean setName(String newName) {
        // Null-aware comparison: null to null is no change, and null to non-null or back is a
        // change.
        if (name == null && newName == null) return false;
        if ((name == null && newName != null) || (name != null && newName == null)) {
            name = newName;
            return true;
        }
        boolean same = name.equals(newName);
        name = newName;
        return !same;
    }

    public int getFrameCount() {
        if (frames == null) return 0;
        return frames.getFrameCount();
    }

    /**
     * Sets the audio tracks. Each AudioTrack in the vector is cloned and
     * the clones are stored in this animation.
     */
    public void setAudioTracks(Vector a) {
        // The caller's vector itself is not kept. Each element is stored as its clone.
        Vector next = new Vector();
        for (int x = 0; x < a.size(); x++) {
            AudioTrack at = (AudioTrack) a.get(x);    //cloning is important here to avoid reference problems
            next.add(at.clone());
        }
        audioTracks = next;
    }


    public Object getFrame(int i) {
        return frames.getFrame(i);
    }

    public VBFrame getVBFrame(int i) {
        return frames.getFrame(i);
    }

    /**
     * Returns the length of this animation expressed in the given timescale.
     */
    public int getLength(int newTimeScale) {
        // Truncates, e.g. a duration of 2.577 at timescale 100 gives 257.
        double d = getFrameGroup().getDuration();
        return (int) (d * newTimeScale);
    }

    public double getLength() {
        return getFrameGroup().getDuration();
    }

    /**
     * Converts start and end separately and rounds their difference. E.g. durations 0.1 and 0.25
     * at 600 give start 60, end 210 and a length of 150 for frame 1. frame must be below the frame
     * count, since that frame is dereferenced.
     */
    public int getFrameLength(int frame, int timescalePerFrame) {
        double start = 0;
        for (int x = 0; x < frame; x++) {
            VBFrame vbf = getVBFrame(x);
            start += vbf.getDuration();
        }
        VBFrame vbf = getVBFrame(frame);
        double end = start + vbf.getDuration();
        end *= (double) timescalePerFrame;
        start *= (double) timescalePerFrame;
        return (int) (end - start + .5);
    }

    public void setFps(int newFps) {
    }

    public int getWidth() {
        // A width of 0 means no size was set, and the effective width is reported instead.
        if (width == 0) return getEffectiveWidth();
        return width;
    }

    public void setWidth(int x) {
        width = x;
        // 0 falls back to 200 here and to 150 for height, so these setters never leave an
        // effective size of zero.
        if (width == 0) {
            effectiveWidth = 200;
        } else {
            effectiveWidth = width;
        }
    }

    public int getHeight() {
        if (height == 0) return getEffectiveHeight();
        return height;
    }

    public void setHeight(int x) {
        height = x;
        if (height == 0) {
            effectiveHeight = 150;
        } else {
            effectiveHeight = height;
        }
    }

    public int getEffectiveWidth() {
        return effectiveWidth;
    }

    public int getEffectiveHeight() {
        return effectiveHeight;
    }

    /* =================== METHODS TO QUERY ANIMATION ==============================*/

    /**
     * Returns the frame that contains the reference time provided.
     * Returns <code>null</code> if there are no frames in this
     * animation.
     */
    public VBFrame getFrameForTime(double time) {
        if (getFrameCount() == 0) return null;
        int x = 0;
        VBFrame v = getVBFrame(x++);
        VBFrame lastGood = v;
        time -= v.getDuration();
        // The tolerance keeps rounding error from pushing a time onto the next frame. A time on a
        // boundary belongs to the earlier frame: with durations 0.5 and 0.5, time 0.5 gives frame
        // 0. Times past the end give the last frame.
        while (time > 0.00001 && v != null) {
            v = getVBFrame(x++);
            if (v == null) break;
            lastGood = v;
            time -= v.getDuration();
        }
        return lastGood;
    }

    /**
     * Returns the index of the frame that contains this point
     * (given in reference time) or -1 if no such frame is found.
     */
    public int getFrameIndexForTime(double time) {
        int x = 0;
        VBFrame v = getVBFrame(x);
        if (v != null) time -= v.getDuration();
        // Stops when getVBFrame returns null past the last frame, and then -1 is returned, unlike
        // getFrameForTime. With durations 1 and 1, time 2.5 gives -1.
        while (time > 0.00001 && v != null) {
            x++;
            v = getVBFrame(x);
            if (v != null) time -= v.getDuration();
        }
        if (v == null) return -1;
        return x;
    }

    /**
     * Returns the time this frame begins from the beginning of this
     * frame group.
     */
    public double getTimeForFrame(VBFrame f) {
        double timeCtr = 0;
        for (int x = 0; x < getFrameCount(); x++) {
            VBFrame a = getVBFrame(x);
            // Matches by identity. A frame not in the list gives the total duration.
            if (a == f) {
                return timeCtr;
            }
            timeCtr += a.getDuration();
        }
        return timeCtr;
    }

    /**
     * Returns the index of this frame in the frame list or -1 if this cannot be found.
     */
    public int getIndexForFrame(VBFrame f) {
        for (int x = 0; x < getFrameCount(); x++) {
            Object ob = getFrame(x);
            if (ob == f) {
                return x;
            }
        }
        return -1;
    }

    /* ======================== PAINTING METHODS ================================*/

    /**
     * Paints the image for the reference time provided.
     */
    public Rectangle[] paint(Graphics g, double time) {
        int frameIndex = getFrameIndexForTime(time);
        if (frameIndex != -1) {
            return paint(g, frameIndex);
        } else {
            return null;
        }
    }

    public Rectangle[] paint(Graphics g, int frame) {
        getVBFrame(frame).paint(g, false);
        // The same array and Rectangle are reused on every call, with x and y left at 0. Callers
        // that keep the bounds must copy them.
        paintedBounds[0].width = getEffectiveWidth();
        paintedBounds[0].height = getEffectiveHeight();
        return paintedBounds;
    }

    /* ============================ METHODS RELATING TO FRAME SIZE SETTINGS ===============*/

    public String getFrameSize() {
        return frameSize;
    }

    public void updateDimensions() {
        setFrameSize(getFrameSize(), prefs.getDimension("VideoBlender.frameDimension", new Dimension(640, 480)));
    }

    public void setFrameSize(String s, Dimension d) {
        String oldSize = frameSize;
        Dimension oldDimension = new Dimension(getWidth(), getHeight());

        // Unknown keys are reported and mapped: a key starting with "FIRST" becomes
        // FIRST_IMAGE_SIZE, and anything else becomes CUSTOM_FRAME_SIZE.
        if (s.equals(LARGEST_IMAGE_SIZE) || s.equals(CUSTOM_FRAME_SIZE) || s.equals(FIRST_IMAGE_SIZE)) {
            frameSize = s;
        } else {
            System.err.println("**Illegal key when setting frame dimensions: " + s);
            if (s.startsWith("FIRST")) {
                s = FIRST_IMAGE_SIZE;
            } else {
                s = CUSTOM_FRAME_SIZE;
            }
            System.err.println("**Changed the key to: " + s);
        }

        // The old effective size is captured before the setters change it. It is the base of the
        // scale factors below.
        int lastWidth = getEffectiveWidth(), lastHeight = getEffectiveHeight();

        if (s.equals(LARGEST_IMAGE_SIZE)) {
            prefs.setString("VideoBlender.frameSize", LARGEST_IMAGE_SIZE);
            // With no frames, the preference is stored but the size and components stay as they
            // are.
            if (getFrameCount() == 0) return;
            d = getLargestImageSize(null);
            setWidth(d.width);
            setHeight(d.height);
        } else if (s.equals(CUSTOM_FRAME_SIZE) && d != null) {
            prefs.setString("VideoBlender.frameSize", CUSTOM_FRAME_SIZE);
            prefs.setDimension("VideoBlender.frameDimension", d);
            setWidth(d.width);
            setHeight(d.height);
            frameSize = s;
        } else if (s.equals(CUSTOM_FRAME_SIZE)) {
            throw new RuntimeException("Illegal attempt to set the animation's dimensions to a custom setting without specifying" + " what that custom setting is.");
        } else if (s.equals(FIRST_IMAGE_SIZE)) {
            prefs.setString("VideoBlender.frameSize", FIRST_IMAGE_SIZE);
            if (getFrameCount() == 0) return;
            d = getFirstImageSize();
            setWidth(d.width);
            setHeight(d.height);
        }

        // Components are rescaled only when the key changed, or when a custom size differs from
        // the previous width and height.
        if (!s.equals(oldSize) || (s.equals(CUSTOM_FRAME_SIZE) && !oldDimension.equals(d))) {
            // The scale factor is new over old effective size, e.g. 640 to 320 gives 0.5. A
            // component at x = 101 then moves to 51 (50.5 rounded half up).
            float changeX = (float) getEffectiveWidth() / (float) lastWidth;
            float changeY = (float) getEffectiveHeight() / (float) lastHeight;
            for (int x = 0; x < getFrameCount(); x++) {
                VBFrame vbf = getVBFrame(x);
                for (int y = 0; y < vbf.getChildCount(); y++) {
                    VBFrameComponent vbfc = (VBFrameComponent) vbf.getChildAt(y);
                    Rectangle bounds = vbfc.getBounds();
                    bounds.x = (int) ((bounds.x * changeX) + .5f);
                    bounds.y = (int) ((bounds.y * changeY) + .5f);
                    bounds.width = (int) ((bounds.width * changeX) + .5f);
                    bounds.height = (int) ((bounds.height * changeY) + .5f);
                    vbfc.setBounds(bounds);

                    Point p = vbfc.getRotationAnchor();
                    if (p != null) {
                        p.x = (int) (p.x * changeX + .5f);
                        p.y = (int) (p.y * changeY + .5f);
                        vbfc.setRotationAnchor(p);
                    }
                }
            }
        }
    }

    /**
     * Returns the largest image size in the given frame, or across all
     * frames if <code>f</code> is <code>null</code>.
     */
    public Dimension getLargestImageSize(VBFrame f) {
        // Width and height are maximized independently and may come from different images: 800x300
        // and 400x600 give 800x600. With no images the result is 0x0, which setWidth and setHeight
        // turn into 200x150.
        if (f == null) {
            Dimension d = new Dimension(0, 0);
            for (int x = 0; x < getFrameCount(); x++) {
                Dimension out = getLargestImageSize(getVBFrame(x));
                if (out.width > d.width) d.width = out.width;
                if (out.height > d.height) d.height = out.height;
            }
            return d;
        }
        int largestWidth = 0, largestHeight = 0;
        for (int y = 0; y < f.getChildCount(); y++) {
            if ((f.getChildAt(y)) instanceof VBFrameImage) {
                VBFrameImage v = (VBFrameImage) f.getChildAt(y);
                largestWidth = Math.max(largestWidth, v.getImageWidth());
                largestHeight = Math.max(largestHeight, v.getImageHeight());
            }
        }

        return new Dimension(largestWidth, largestHeight);
    }


    /**
     * Returns the dimension of the first image component or the size
     * of the first frame.
     */
    protected Dimension getFirstImageSize() {
        VBFrameImage vbImage = null;
        // Stops after the first frame that contains an image. Within that frame, the first image
        // child wins.
        for (int frameCtr = 0; vbImage == null && frameCtr < getFrameCount(); frameCtr++) {
            VBFrame vbF = getVBFrame(frameCtr);
            for (int x = 0; x < vbF.getChildCount(); x++) {
                if (vbImage == null && ((vbF.getChildAt(x)) instanceof VBFrameImage)) {
                    vbImage = (VBFrameImage) vbF.getChildAt(x);
                }
            }
        }
        Dimension d = new Dimension();
        if (vbImage != null) {
            d.width = vbImage.getImageWidth();
            d.height = vbImage.getImageHeight();
        } else {
            // Falls back to frame 0, so at least one frame must exist. setFrameSize checks this
            // before calling.
            d.width = getVBFrame(0).getWidth();
            d.height = getVBFrame(0).getHeight();
        }
        return d;

    }

    /**
     * Returns false.
     */
    public boolean canAdjustFps() {
        return (false);
    }

    //here we do nothing.
    public BufferedImage getBufferedImage(int frame) {
        return null;
    }

    /**
     * The value for this animation type is 100.
     */
    public int getPreferredTimeScale() {
        return 100;
    }

    public boolean isFrameAlphaEnabled(int frame) {
        return false;
    }
}
