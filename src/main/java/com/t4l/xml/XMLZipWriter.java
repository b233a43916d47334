/*
 * Saves an XMLSerializable as a zip archive in two stages. run first builds the whole archive in a
 * temp file in the system temp folder, with the object's XML as a priority-4 entry in a
 * ZipResourceManager along with whatever other entries the manager collects. It then copies that
 * file into the destination's folder, compares the copy's length with the original, and only then
 * deletes the destination and renames the copy into its place, releasing any FileLock it was given
 * first. A FeedbackMonitor set before run receives progress and can cancel the save.
 */
package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.resources.Messages;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

public class XMLZipWriter {
    
    public final File file;
    public final XMLSerializable obj;
    /**
     * Passed to ZipResourceManager; when true, resources with identical content are written once
     * and share one entry name.
     */
    boolean compareResources = true;
    /**
     * As the first name given to a fresh manager, this passes strip and the uniqueness check
     * unchanged.
     */
    String originalXMLEntryName = "main.xml";
    
    public XMLZipWriter(File f, XMLSerializable o) throws IOException {
        this(f, o, true);
    }
    
    public XMLZipWriter(File f, XMLSerializable o, boolean doResourceCompare) throws IOException {
        this(f, o, doResourceCompare, null);
    }
    
    /**
     * Released and its channel closed just before the destination is deleted, and null from then
     * on.
     */
    FileLock lock = null;
    
    public XMLZipWriter(File f, XMLSerializable o, boolean doResourceCompare, FileLock lock) throws IOException {
        if (f == null)
            throw new NullPointerException(Messages.getString("XMLZipWriter.OutputDestinationNullError")); //$NON-NLS-1$
        file = f;
        obj = o;
        compareResources = doResourceCompare;
        this.lock = lock;
    }
    
    FeedbackMonitor feedbackMonitor;
    
    public void run() throws IOException {
        
        if (file.isDirectory())
            throw new IOException(Messages.getString("XMLZipWriter.NameSameAsDirectoryError") + file.getName() + "\"."); //$NON-NLS-1$ //$NON-NLS-2$
        
        // Building the archive away from the destination means a failure while serializing leaves
        // the existing file as it was.
        File temp = File.createTempFile("xml", null); //$NON-NLS-1$
        temp.createNewFile();
        FileOutputStream fileOut;
        try {
	        fileOut = new FileOutputStream(temp);
        } catch (IOException ex) {
            System.err.println("exists: " + file.exists() + " size: " + file.length());
        	throw ex;
        }
        
        try {
            ZipOutputStream out = new ZipOutputStream(new XMLZipOutputStream(fileOut));
            out.setMethod(ZipOutputStream.DEFLATED);
            out.setLevel(Deflater.BEST_COMPRESSION);
            ZipResourceManager zipResourceManager = new ZipResourceManager(feedbackMonitor, compareResources);
            // Priority 4 is the highest that flush handles, so in the first pass this entry is
            // written ahead of lower-priority resources.
            zipResourceManager.addUniqueResource(originalXMLEntryName, new XMLResourceWriter(obj, zipResourceManager), 4);
            zipResourceManager.flush(out);
            out.close();
        } catch (IOException ex) {
			try {
				fileOut.close();
			} catch (IOException ex2) { }
			throw ex;
        }
        
        // Cancellation is checked only once the archive is complete, before the destination is
        // touched.
        if (feedbackMonitor != null) {
            if (feedbackMonitor.isCancelled())
                throw new UserCancelledException();
        }

		String errmsg = null;
        // The copy sits in the destination's own folder, so the final renameTo stays within one
        // directory.
        File tempFile = File.createTempFile("~~~", ".tmp", file.getParentFile()); //$NON-NLS-1$
        if (tempFile == null)
            errmsg = Messages.getString("XMLZipWriter.CreateError"); //$NON-NLS-1$
        boolean copied = false;
        try {
            MiscIO.copyFile(temp, tempFile, feedbackMonitor, Messages.getString("XMLZipWriter.FinishingMessage")); //$NON-NLS-1$
            copied = true;
        } catch (Exception ex) {
			errmsg = ex.getLocalizedMessage();
		}
		// Read before temp is deleted, since the length comparison below needs it.
		long tempSize = temp.length();
        temp.delete();
        // Equal lengths are the only check that the copy is complete before the original is
        // deleted.
        if (copied && (tempSize == tempFile.length())) {
            if (lock != null) {
				try {
					lock.release();
					lock.channel().close();
				} catch (IOException ex) {
					ErrorManager.println(ex);
				} finally {
					lock = null;
				}
			}
			boolean b = true;
			if (file.exists()) {
				b = file.delete();
			}
            // If the old file cannot be deleted, the copy is removed and the original stays in
            // place.
            if (!b) {
                System.err.println("Cannot delete file: " + file);
                tempFile.delete();
                errmsg = "An error occurred trying to save.";
                throw new RuntimeException(errmsg);
            } else if (!tempFile.renameTo(file)) {
                // The target is gone; the saved data stays in the copy, which the message names.
                System.err.println("Cannot rename " + tempFile + " to " + file);
                throw new RuntimeException(Messages.getString("XMLZipWriter.SaveError") + " " + tempFile.getAbsolutePath());
            }
        } else {
			// Prints the state of all three files to stderr, removes the copy, and throws unless
			// the monitor reports a cancel, in which case run returns quietly with the destination
			// unchanged.
			System.err.println("copied: " + copied);
			System.err.println("tempsize before delete: " + tempSize);
            if (tempFile != null) {
	            System.err.println("tempFile: " + tempFile.getAbsolutePath());
	            System.err.println("tempFile.length(): " + tempFile.length() + " tempFile.exists(): " + tempFile.exists());
	            System.err.println("tempFile.canRead(): " + tempFile.canRead() + " tempFile.canWrite(): " + tempFile.canWrite());
            }
            if (file != null) {
            System.err.println("file: " + file.getAbsolutePath());
	            System.err.println("file.length(): " + file.length() + " file.exists(): " + file.exists());
	            System.err.println("file.canRead(): " + file.canRead() + " file.canWrite(): " + file.canWrite());
            }
            if (temp != null) {
            System.err.println("temp: " + temp.getAbsolutePath());
	            System.err.println("temp.length(): " + temp.length() + " temp.exists(): " + temp.exists());
	            System.err.println("temp.canRead(): " + temp.canRead() + " temp.canWrite(): " + temp.canWrite());
            }
            
            tempFile.delete();
            if (errmsg == null)
                errmsg = Messages.getString("XMLZipWriter.SaveError"); //$NON-NLS-1$
            if (feedbackMonitor == null || !feedbackMonitor.isCancelled()) throw new RuntimeException(errmsg);
        }
    }

    /**
     * Must be called before run; a null monitor turns off progress and cancel checks.
     */
    public void setFeedbackMonitor(FeedbackMonitor feedbackMonitor) {
        this.feedbackMonitor = feedbackMonitor;
    }
}
