/*
 * Collects a zip archive's entries as named ResourceWriters before any are written. Names are
 * cleaned by strip and, through addUniqueResource, made unique without regard to case; when
 * comparison is on, a writer whose output matches an earlier one in size and checksum is not
 * stored and the earlier name is returned instead. flush then writes the stored writers as zip
 * entries from priority 4 down to 0, skipping placeholders, and empties the tables as it goes.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.resources.Messages;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipResourceManager implements ResourceManager {
    
    FeedbackMonitor feedbackMonitor;
    boolean compareResources = true;
    /**
     * Counts stored writers only, as the progress maximum; placeholders and writers matched by
     * resourceCompare are left out.
     */
    int resourceCount = 0;
    
    ZipResourceManager() { }
    ZipResourceManager(FeedbackMonitor feedbackMonitor) { this.feedbackMonitor = feedbackMonitor; }
    ZipResourceManager(FeedbackMonitor feedbackMonitor, boolean compareResources) { this.feedbackMonitor = feedbackMonitor; this.compareResources = compareResources; }
    
    /**
     * Stored for a name added with a null writer: the name is taken, but flush writes no entry for
     * it.
     */
    private static Object placeHolder = new Object();
    /**
     * Upper-cased names already handed out, giving the case-insensitive clash test.
     */
    Vector entryNames = new Vector();
    Hashtable writerTable = new Hashtable();
    /**
     * Same keys as writerTable; flush only handles values 4 down to 0.
     */
    Hashtable priorityTable = new Hashtable();
    private static long idCtr = 0;
    /**
     * Each manager takes the next value of a static counter, starting from 0.
     */
    public final long id = idCtr++;
    
    public long getID() {
        return id;
    }
    
    /**
     * Each pass walks priorities 4 to 0 and, for each, every key with that priority, writing one
     * zip entry per real writer and removing the key either way. The outer loop repeats until the
     * table is empty, so names added while a pass runs are written in a later pass.
     */
    public void flush(ZipOutputStream out) throws IOException {
        if (feedbackMonitor != null) {
            feedbackMonitor.setProgress(0);
            feedbackMonitor.setMaximum(resourceCount);
            feedbackMonitor.setIndeterminate(false);
        }
        int ctr = 0;
        while (writerTable.size() != 0) {
            for (int i = 4; i >= 0; i--) {
                Integer x = new Integer(i);
                for (Enumeration e = writerTable.keys(); e.hasMoreElements(); ) {
                    Object k = e.nextElement();
                    if (priorityTable.get(k).equals(x)) {
                        String name = (String)k;
                        Object stored = writerTable.get(k);
                        if (stored != placeHolder) {
                            ctr++;
                            ResourceWriter writer = (ResourceWriter) stored;
                            out.putNextEntry(new ZipEntry(name));
                            
                            if (feedbackMonitor != null) {
                                if (feedbackMonitor.isCancelled()) throw new UserCancelledException();
                                feedbackMonitor.setProgress(ctr);
                                feedbackMonitor.setMaximum(resourceCount);
                                feedbackMonitor.setNote(Messages.getString("XMLZipWriter.SaveProgressWritingNote") + " " + name); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            
                            writer.outputResource(out);
                            try {
                                out.closeEntry();
                            } catch (IOException ex) {
                                System.err.println("Error occurred while trying to close zip entry \"" + name + "\" with a " + writer.getClass().getName());
                                throw ex;
                            }
                        }
                        writerTable.remove(name);
                        priorityTable.remove(name);
                    }
                }
            }
        }
        // Content seen in this flush is then not matched against resources added afterwards.
        sizeTable.clear();
    }
    
    /**
     * Returns name unchanged if no equal name ignoring case was handed out; otherwise inserts "
     * 2", " 3" and so on before a short extension. The extension counts only when the last dot
     * lies within the final four characters: with "photo.png" taken the next is "photo 2.png" (dot
     * at 5 > 4), but "photo.jpeg" (dot at 5, not > 5) becomes "photo.jpeg 2". The returned name is
     * recorded as taken.
     */
    public String getUniqueResourceName(String name) {
        String rsrcName;
        if (entryNames.contains(name.toUpperCase())) {
            int ctr = 2;
            rsrcName = name;
            String ext = "";
            {
                int i = name.lastIndexOf("."); //$NON-NLS-1$
                if ((i != -1) && (i > name.length() - 5)) {
                    ext = name.substring(i);
                    rsrcName = name.substring(0, i);
                }
            }
            String newName = rsrcName + " ";
            newName = newName + Integer.toString(ctr) + ext;
            while (entryNames.contains(newName.toUpperCase())) {
                ctr++;
                newName = rsrcName + " ";
                newName = newName + Integer.toString(ctr) + ext;
            }
            rsrcName = newName;
        } else
            rsrcName = name;
        entryNames.add(rsrcName.toUpperCase());
        return rsrcName;
    }
    
    public String addUniqueResource(String name, ResourceWriter writer) {
        return addUniqueResource(name, writer, 2);
    }
    
    /**
     * Keeps only chars below 256 and prefixes "rsrc" to a result shorter than three chars, so "ab"
     * becomes "rsrcab" and a name made wholly of higher chars becomes "rsrc".
     */
    private String strip(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
        	char c = s.charAt(i);
        	if (c < 256)
        		sb.append(c);
        }
        s = sb.toString();
        if (s.length() < 3)
        	s = "rsrc" + s;
        return s;
    }
    
    public String addUniqueResource(String name, ResourceWriter writer, int imp) {
		name = strip(name);
        // The unique name is reserved before comparing, so it stays taken even when a match
        // returns an earlier name instead.
        String key = getUniqueResourceName(name);
        {
            String resourcename = resourceCompare(key, writer);
            if (resourcename != null)
                return resourcename;
        }
        if (writer == null)
            writerTable.put(key, placeHolder);
        else {
            resourceCount++;
            writerTable.put(key, writer);
        }
        priorityTable.put(key, new Integer(imp));
        return key;
    }

    /**
     * Uses the stripped name as given: it is not checked against or added to entryNames and is not
     * compared; if the name is already in the table the first writer stays, and the name is still
     * returned.
     */
    public String addResource(String name, ResourceWriter writer) {
		name = strip(name);
        if (!writerTable.containsKey(name)) {
            if (writer == null)
                writerTable.put(name, placeHolder);
            else {
                resourceCount++;
                writerTable.put(name, writer);
            }
            priorityTable.put(name, new Integer(2));
        }
        return name;
    }
    
    Hashtable sizeTable = new Hashtable();
    /**
     * Renders the writer's whole output into CRCFakeOutputStream only for its size and checksum.
     * sizeTable maps each size to a table of checksum to first name, so a later resource with the
     * same size and checksum gets that name back, while a new pair is recorded and null returned.
     * Null also comes back when comparison is off, the writer is null or not comparable, or any
     * exception occurs, so the resource is then stored as unique.
     */
    public String resourceCompare(String name, ResourceWriter writer) {
        if (!compareResources)
            return null;
        if (writer == null || !writer.isComparable())
            return null;
        if (writer instanceof EncodedResourceWriter) {
            ((EncodedResourceWriter)writer).setCachingActive(true);
        }
        try {
            if (feedbackMonitor != null) {
            	feedbackMonitor.setNote(Messages.getString("XMLZipWriter.SaveProgressComparingNote") + " " + name);
            }
            
            CRCFakeOutputStream out = new CRCFakeOutputStream();
            writer.outputResource(out);
            out.close();
            int size = out.size();
            Object key = new Integer(size);
            Hashtable h = (Hashtable)sizeTable.get(key);
            if (h == null) {
                h = new Hashtable();
                h.put(new Long(out.getChecksum()), name);
                sizeTable.put(key, h);
                return null;
            } else {
                key = new Long(out.getChecksum());
                String v = (String)h.get(key);
                if (v != null)
                	return v;
                h.put(key, name);
                return null;
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
