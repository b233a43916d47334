/*
 * Keeps a static list of audio toolkits and routes each audio operation (play, stop, record,
 * editing clips, durations, data types, creating entries) to them. Each operation first calls
 * initialize, which loads the two built-in toolkits once by reflection. Most operations try the
 * toolkit remembered for that entry in a shared table, then walk the list from the last-added
 * toolkit to the first until one succeeds; play, stop, copyClip, cutClip and pasteClip store the
 * successful toolkit back into that table. A toolkit throwing UnsupportedOperationException is
 * skipped silently, while any other error is logged and the next toolkit is tried.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

public class AudioUtilities {

    /**
     * Maps an AudioEntry to the toolkit that last succeeded with it, so later calls on that entry
     * try that toolkit first.
     */
    private static Hashtable preferredToolkits = new Hashtable();

    /**
     * Toolkits are tried from the end of this vector backward, so the end is the top of the stack.
     */
    private static Vector toolkits = new Vector(); // of AudioToolkit

    /**
     * Set after the first initialize call, even if neither toolkit could be loaded, so loading is
     * never retried.
     */
    private static boolean checked = false;

    public static String KEY_AUDIO = "audio";

    public static String KEY_QUALITY = "quality";

    public static String VALUE_QUALITY_HIGH = "wav.high";

    public static String VALUE_QUALITY_MED = "wav.med";

    public static String VALUE_QUALITY_LOW = "wav.low";

    /**
     * Add Java141Toolkit and QTAudioToolkit to the toolkits, if possible.
     *  
     */
    public static void initialize() {
        // QTAudioToolkit is added before Java141Toolkit, so when both load, Java141Toolkit is on
        // top and is tried first. Any failure to find or build a class, including errors, is
        // swallowed and that toolkit is left out.
        if (!checked) {
            try {
                Class toolkitClass = Class
                        .forName("com.t4l.audio.QTAudioToolkit");
                addAudioToolkit((AudioToolkit) toolkitClass.newInstance());
                System.out.println("QTAudioToolkit added successfully.");
            } catch (Throwable e) {

            }
            try {
                Class toolkitClass = Class
                        .forName("com.t4l.audio.Java141Toolkit");
                addAudioToolkit((AudioToolkit) toolkitClass.newInstance());
                System.out.println("Default Java AudioToolkit added successfully.");
            } catch (Throwable e) {
            }
            checked = true;
        }
    }

    public static void addAudioToolkit(AudioToolkit toolkit) {
        addAudioToolkit(toolkit, true);
    }

    /**
     * Lowercased readable suffixes from every toolkit added so far; duplicates collapse because it
     * is a set.
     */
    protected static TreeSet readableTypes = new TreeSet();

    /**
     * Simply adds this toolkit to the stack. The default behavior places it on
     * the top. If you wish to have it at the bottom, set to false. When
     * performing operations on an object, it is sometimes not clear which
     * toolkit to use. This stack provides a simple way to order the toolkits.
     * At runtime, each toolkit will have a chance to do the action. If the
     * toolkit supports it, that's the one you get.
     *  
     */
    public static void addAudioToolkit(AudioToolkit toolkit,
            boolean addToTopOfStack) {
        // Adding to the top appends to the vector, which the lookup loops visit first; adding to
        // the bottom inserts at index 0, visited last.
        if (addToTopOfStack)
            toolkits.add(toolkit);
        else
            toolkits.insertElementAt(toolkit, 0);
        String[] types = toolkit.getReadableFileTypes();
        for (int i = 0; i < types.length; i++) {
            readableTypes.add(types[i].toLowerCase());
        }
    }

    /**
     * Returns whether any added toolkit can read files of the given type.
     */
    public static boolean supportsReadingFileType(String type) {
        // Lowercases before the lookup because stored types are lowercase. This does not call
        // initialize, so before the first call that does, it only knows toolkits added by hand.
        type = type.toLowerCase();
        if (readableTypes.contains(type))
            return true;
        else
            return false;
    }

    /**
     * Returns true without playing when the entry has already ended relative to the clock start,
     * true when some toolkit plays it, and false when none can.
     */
    public static boolean play(AudioEntry audio, boolean block, long start,
            double duration) {
        initialize();

        // Elapsed seconds since start are compared to the entry's end: with start four seconds ago
        // and an entry at 2.0 lasting 1.5, 4 > 3.5, so the entry counts as done.
        if (((double) System.currentTimeMillis() - start) / 1000d > audio.getStartTime()
                + audio.getDuration())
            return true;

        boolean success = false;
        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            // A failure or exception from the remembered toolkit falls through to the full search,
            // which may try that same toolkit again.
            if (preferred != null) {
                success = preferred.play(audio, block, start, duration);
                if (success)
                    return true;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                success = ((AudioToolkit) toolkits.elementAt(i)).play(audio,
                        block, start, duration);
                if (!success)
                    continue;
                // Remembers the toolkit that succeeded so the next call on this entry starts with
                // it.
                preferredToolkits.put(audio, toolkits.elementAt(i));
                return true;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to play the file \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        return false;
    }

    /**
     * Gathers suffixes from every toolkit in the order they sit in the list, from bottom to top.
     */
    public static FilenameFilter getFilenameFilter() {
        initialize();
        Vector types = new Vector();
        for (int i = 0; i < toolkits.size(); i++) {
            String[] supported = ((AudioToolkit) toolkits.get(i))
                    .getReadableFileTypes();
            for (int j = 0; j < supported.length; j++)
                types.add(supported[j]);
        }

        SuffixFileFilter filter = new SuffixFileFilter((String[]) types
                .toArray(new String[types.size()]), "Supported Audio Files");

        return filter;
    }

    /**
     * Asks each toolkit in turn to record a new audio entry. If null is
     * returned, no toolkit could record one.
     *  
     */
    public static AudioEntry record(JFrame masterFrame) {
        // Record calls are not remembered per entry; the first toolkit that returns an entry wins,
        // and null means every toolkit declined or failed.
        initialize();
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                AudioEntry entry = ((AudioToolkit) toolkits.elementAt(i))
                        .record(masterFrame);
                if (entry == null)
                    continue;
                return entry;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to record an audio entry.");
                ErrorManager.println(t);
            }
        }
        return null;
    }

    /**
     * Uses the same remembered-toolkit lookup as play and records whichever toolkit stops the
     * entry.
     */
    public static boolean stop(AudioEntry audio) {
        initialize();
        boolean success = false;
        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            if (preferred != null) {
                success = preferred.stop(audio);
                if (success)
                    return true;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                success = ((AudioToolkit) toolkits.elementAt(i)).stop(audio);
                if (!success)
                    continue;
                preferredToolkits.put(audio, toolkits.elementAt(i));
                return true;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to stop playing the file \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        return false;
    }

    /**
     * Copies the part of the entry from startTime lasting duration, trying the remembered toolkit
     * first and remembering the one that succeeds.
     */
    public static boolean copyClip(AudioEntry audio, double startTime,
            double duration) {
        initialize();
        boolean success = false;
        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            if (preferred != null) {
                success = preferred.copyClip(audio, startTime, duration);
                if (success)
                    return true;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                success = ((AudioToolkit) toolkits.elementAt(i)).copyClip(
                        audio, startTime, duration);
                if (!success)
                    continue;
                preferredToolkits.put(audio, toolkits.elementAt(i));
                return true;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to copy part of the file \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        return false;
    }

    /**
     * Same lookup and remembering as copyClip, asking the toolkit to cut the interval instead.
     */
    public static boolean cutClip(AudioEntry audio, double startTime,
            double duration) {
        initialize();
        boolean success = false;
        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            if (preferred != null) {
                success = preferred.cutClip(audio, startTime, duration);
                if (success)
                    return true;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                success = ((AudioToolkit) toolkits.elementAt(i)).cutClip(
                        audio, startTime, duration);
                if (!success)
                    continue;
                preferredToolkits.put(audio, toolkits.elementAt(i));
                return true;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to cut part of the file \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        return false;
    }

    /**
     * Same lookup and remembering as copyClip, asking the toolkit to paste at the insertion point.
     */
    public static boolean pasteClip(AudioEntry audio, double insertionPoint) {
        initialize();
        boolean success = false;
        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            if (preferred != null) {
                success = preferred.pasteClip(audio, insertionPoint);
                if (success)
                    return true;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                success = ((AudioToolkit) toolkits.elementAt(i)).pasteClip(
                        audio, insertionPoint);
                if (!success)
                    continue;
                preferredToolkits.put(audio, toolkits.elementAt(i));
                return true;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to cut part of the file \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        return false;
    }

    /**
     * Does not call initialize. Every toolkit is asked to shut down even when an earlier one
     * throws; errors are printed with their stack trace.
     */
    public static void shutdown() {
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                ((AudioToolkit) toolkits.elementAt(i)).shutdown();
            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to shutdown:");
                t.printStackTrace();
            }
        }
    }

    /**
     * Only a positive value counts as a result; zero or negative answers move on to the next
     * toolkit. The toolkit that answers is not remembered, and -1 is returned when none answers.
     */
    public static double getNaturalDuration(AudioEntry audio) {
        initialize();
        double d = -1;
        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            if (preferred != null) {
                d = preferred.getNaturalDuration(audio);
                if (d > 0)
                    return d;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                d = ((AudioToolkit) toolkits.elementAt(i))
                        .getNaturalDuration(audio);
                if (d > 0)
                    return d;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to play the file \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        return -1;
    }

    /**
     * Uses the remembered toolkit if there is one but does not record which toolkit performed the
     * deletion.
     */
    public static boolean deleteClip(AudioEntry audio, double startTime,
            double duration) {
        initialize();
        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            if (preferred != null) {
                if (preferred.deleteClip(audio, startTime, duration))
                    return true;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                if (!((AudioToolkit) toolkits.elementAt(i)).deleteClip(audio,
                        startTime, duration))
                    continue;
                return true;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to delete part of the audio clip \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
        return false;
    }

    /**
     * Returns nothing, so callers cannot tell whether any toolkit played the clip. The fixed -1L
     * is passed as the toolkit's second argument, and, as with deleteClip, success is not
     * remembered.
     */
    public static void playClip(AudioEntry audio, double startTime,
            double intervalStart, double intervalStop, float rate,
            ChangeListener listener) {
        initialize();

        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            if (preferred != null) {
                if (preferred.playClip(audio, -1L, startTime, intervalStart,
                        intervalStop, rate, listener))
                    return;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                if (!((AudioToolkit) toolkits.elementAt(i)).playClip(audio, -1L,
                        startTime, intervalStart, intervalStop, rate, listener))
                    continue;
                return;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to delete part of the audio clip \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }
    }

    /**
     * A null answer means the toolkit does not know the type; when no toolkit answers, the string
     * "unknown" is returned instead of null.
     */
    public static String getDataType(AudioEntry audio) {
        initialize();

        try {
            AudioToolkit preferred = (AudioToolkit) preferredToolkits
                    .get(audio);
            if (preferred != null) {
                String s = preferred.getDataType(audio);
                if (s != null)
                    return s;
            }
        } catch (Throwable e) {
        }
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                String type = ((AudioToolkit) toolkits.elementAt(i))
                        .getDataType(audio);
                if (type == null)
                    continue;
                return type;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to get the data type of \""
                                + audio.getFile().getName() + "\":");
                ErrorManager.println(t);
            }
        }

        return "unknown";
    }

    /**
     * The first toolkit that builds an entry from the file wins.
     */
    public static AudioEntry createAudioEntry(File file, String name) {
        initialize();
        for (int i = toolkits.size() - 1; i >= 0; i--) {
            try {
                AudioEntry entry = ((AudioToolkit) toolkits.elementAt(i))
                        .createAudioEntry(file, name);
                if (entry == null)
                    continue;
                return entry;
            } catch (UnsupportedOperationException e) {

            } catch (Throwable t) {
                System.err
                        .println("The following error occurred when the toolkit \""
                                + toolkits.elementAt(i).getClass().getName()
                                + "\" tried to create an AudioEntry from \""
                                + file.getName() + "\":");
                ErrorManager.println(t);
            }
        }
        // Reached only when every toolkit returned null or threw; the caller gets null.
        System.err.println("No audioToolkits could read the file \""
                + file.getName() + "\"");
        return null;

    }
}
