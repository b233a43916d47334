/*
 * Loads a saved document stored as a zip archive. The first entry ending in ".xml" is parsed into
 * mainTag, and each other entry is copied to a temp file whose URL goes into resourceMap, unless
 * it is ignorable, a .DS_Store file or under __MACOSX/. read picks one of two paths:
 * read_inputstream walks a ZipInputStream on the calling thread, while read_zipfile opens an
 * OurZipFile and hands entries to four WorkerRunnable threads through their entry fields, with the
 * reading flag telling them when to stop. Both paths report to an optional FeedbackMonitor and
 * Cancellable, and both end by resolving the parsed tags against the source file when the
 * constructor asked for it.
 */
package com.t4l.xml;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.io.FileManager;
import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class XMLZipReader {
    
    /**
     * Rejects a directory with IllegalArgumentException; otherwise returns the same file so the
     * check can sit inline in expressions and constructor chains.
     */
    private static File checkFile(File f) {
        if (f.isDirectory())
            throw new IllegalArgumentException("The file \"" + f.getName() + "\" is actually a directory, and so it cannot be loaded as a saved document.");
        return f;
    }
    
    /**
     * Keyed by the entry's last path segment, so a later entry with the same base name in another
     * folder replaces the earlier mapping.
     */
    public final Hashtable resourceMap = new Hashtable();
    
    /**
     * With "*" as the ignore list only the main XML is parsed and no resources are extracted; the
     * value at xml/document/type is returned. A RuntimeException anywhere in that chain of
     * lookups, or an IOException while reading, yields null.
     */
    public static String getFileType(File in) {
        try {
            XMLZipReader xr = new XMLZipReader(in, (FeedbackMonitor)null, new String[]{ "*" }, true, null);
            xr.read();
            XMLTag maintag = xr.mainTag;
            XMLTag xmltag = maintag.getTag("xml");
            XMLTag doctag = xmltag.getTag("document");
            XMLTag typetag = doctag.getTag("type");
            return typetag.getValue();
        } catch (RuntimeException ex) {
            return null;
        } catch (IOException ex) {
            return null;
		}
	}
    
	/**
	 * Stays null until an ".xml" entry has been parsed; resolveFiles does nothing while it is
	 * null.
	 */
	private XMLTag mainTag;
    public XMLTag getMainTag() { return mainTag; }
    /**
     * The file length for File sources, the caller's value for streams; a negative value makes the
     * monitor indeterminate and zero leaves its maximum unset.
     */
    private final long estimatedSize;
    private InputStream inputStream;
    private File file;
    private final FeedbackMonitor monitor;
    private Cancellable cancellable;
    private final String[] ignorableEntries;
	private File resolveAgainst;
	
    /**
     * Called from up to four worker threads on the zip file path, so foundXMLFileYet is claimed
     * under this reader's lock, and resourceMap may be touched concurrently there.
     */
    private final void readEntry(ZipEntry ze, InputStream in) throws IOException {
        String name = ze.getName();
        // Only the first ".xml" entry to claim foundXMLFileYet becomes the main document; a later
        // one is treated as an ordinary resource.
        boolean isMain = false;
        if (name.toLowerCase().endsWith(".xml")) {
            synchronized (this) {
                isMain = !foundXMLFileYet;
                foundXMLFileYet = true;
            }
        }
        // The parser reads from in directly; on the stream path that is the ZipInputStream
        // positioned at this entry, so only that entry's data is consumed.
        if (isMain) {
            XMLParser parser = new XMLParser(in);
            mainTag = parser.getTags();
            cleanTag(mainTag, ignorableEntries);
            
            
        } else {
            if (name.endsWith(".DS_Store") || name.startsWith("__MACOSX/"))
                return;
            boolean shouldUnzip = true;
            if (ignorableEntries != null) {
                for (int i = 0; i < ignorableEntries.length; i++) {
                    if (ignorableEntries[i] == null)
                        continue;
                    // A name equal to any non-null ignorable entry is skipped, and a first
                    // ignorable entry of "*" skips every non-main entry.
                    if (name.equals(ignorableEntries[i]) || ignorableEntries[0].equals("*"))
                        shouldUnzip = false;
                }
            }
            if (shouldUnzip) {
				String ext = "";
				if (name.indexOf("/") != -1) {
					name = name.substring(name.lastIndexOf("/") + 1);
				}
				String fileName = name;
				// An extension is split off only for names longer than six characters whose last
				// dot falls within the final five: "photo.jpeg" (10 chars, dot at 5 > 4) gives
				// "photo" and ".jpeg", while "a.png" (5 chars) keeps no extension.
				if ((fileName.length() > 6) && (fileName.lastIndexOf(".") > fileName.length() - 6)) {
					ext = fileName.substring(fileName.lastIndexOf("."));
					fileName = fileName.substring(0, fileName.length() - ext.length());
				}
                File f = FileManager.createTempFile(null, fileName, ext, true);
                
                // The URL is recorded only after the copy succeeds, so a failed copy leaves no
                // mapping; the entry is printed and the failure passed on.
                try {
                    MiscIO.readFileFromInputStream(f, in, -1, ext);
                    resourceMap.put(name, f.toURL());
                } catch (IOException ex) {
                    System.err.println(ze);
                    throw ex;
                }
            }
        }
    }
    
    boolean foundXMLFileYet = false;
    
    /**
     * When the archive is writable, also opens it read-write and writes the byte 80 at offset 0
     * while it is open; close writes 79 there after the zip itself is closed. If that first write
     * throws a RuntimeException, r is null and close leaves the byte alone.
     */
    static class OurZipFile extends ZipFile {
        RandomAccessFile r;
        final XMLZipReader reader;
        
        public OurZipFile(XMLZipReader reader, File f) throws ZipException, IOException {
            super(f);
            this.reader = reader;
            if (f.canWrite()) {
                try {
                    r = new RandomAccessFile(f, "rw");
                    r.write(80);
                } catch (RuntimeException ex) {
                    r = null;
                }
            }
        }
        
        public void close() throws IOException {
            super.close();
            if (r != null) {
                r.seek(0);
                r.write(79);
                r.close();
            }
        }
    }
    ZipFile zipFile;
    /**
     * Filled completely before the workers start and then popped, so entries are handed out in
     * reverse listing order.
     */
    Stack zipEntries = new Stack();
    boolean reading = false;
    
    /**
     * Waits for the dispatcher to put an entry in its entry field, reads it, then clears the field
     * in finally to show it is free. It leaves its loop only when reading is false and no entry is
     * pending, so an entry handed over just before the stack emptied is still read.
     */
    class WorkerRunnable implements Runnable {
        ZipEntry entry;
        
        public void setEntry(ZipEntry entry) {
            this.entry = entry;
        }
        
        public void run() {
            while (reading || (entry != null)) {
                if (entry != null) {
                    try {
                        readEntry(entry, zipFile.getInputStream(entry));
                        if (monitor != null) {
                            if (monitor.isDone())
                                throw new UserCancelledException();
                            monitor.setProgress(monitor.getProgress() + 1);
                        }
                    } catch (IOException ex) {
                        // A failed entry is printed and skipped; the worker keeps running and the
                        // failure does not reach read's caller.
                        ex.printStackTrace();
                    } finally {
                        entry = null;
                    }
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ex1) {
                        Thread.yield();
                    }
                }
            }
        }
    }
	
	/**
	 * The multithreaded ZipFile path is taken only when OSTricks.usingMac is set, no stream was
	 * supplied and the file is writable; every other case streams, opening the file if needed.
	 */
	public void read() throws IOException {
		if (OSTricks.usingMac && (inputStream == null) && (checkFile(file).canWrite()))
			read_zipfile();
		else {
			if (inputStream == null)
				inputStream = new FileInputStream(checkFile(file));
			read_inputstream();
		}
	}

	private void read_inputstream() throws IOException {
		try {
			MeasuredInputStream measured = new MeasuredInputStream(inputStream);
			if (monitor != null) {
				if (monitor.isDone()) throw new UserCancelledException("The user appears to have cancelled this operation before it began.");
				// Progress here is bytes consumed from the source against estimatedSize, cast to
				// int.
				monitor.setIndeterminate(estimatedSize < 0);
				if (estimatedSize > 0) {
					monitor.setMaximum((int)estimatedSize);
					monitor.setProgress(0);
				}
			}
			ZipInputStream zipIn = new ZipInputStream(new XMLZipInputStream(measured));
			ZipEntry ze = zipIn.getNextEntry();
			while (ze != null) {
				if (monitor != null) {
					if (monitor.isCancelled())
						throw new UserCancelledException();
					monitor.setProgress((int)measured.getBytesRead());
				}
				if ((cancellable != null) && (cancellable.isCancelled())) {
					throw new UserCancelledException();
				}
				readEntry(ze, zipIn);
				// closeEntry skips whatever the entry's reader left unread, so getNextEntry starts
				// at the next entry header.
				zipIn.closeEntry();
				ze = zipIn.getNextEntry();
			}
			if (monitor != null)
				monitor.setProgress(monitor.getMaximum());
		} finally {
			// Runs even after a failure or a cancel; resolving does nothing if no XML was parsed.
			inputStream.close();
			if (resolveAgainst != null)
				resolveFiles(resolveAgainst);
		}
	}

    /**
     * Lists all entries first, checking cancellable after each, then starts four workers and feeds
     * them from the stack on a 10 ms tick, with progress counted per entry. After the stack
     * empties it polls until all four threads have ended, so mainTag and resourceMap are complete
     * before the finally block resolves files.
     */
    private void read_zipfile() throws IOException {
		try {
			foundXMLFileYet = false;
			reading = true;
			WorkerRunnable w1 = new WorkerRunnable();
			WorkerRunnable w2 = new WorkerRunnable();
			WorkerRunnable w3 = new WorkerRunnable();
			WorkerRunnable w4 = new WorkerRunnable();
			Thread t1 = new Thread(w1, "Worker 1");
			Thread t2 = new Thread(w2, "Worker 2");
			Thread t3 = new Thread(w3, "Worker 3");
			Thread t4 = new Thread(w4, "Worker 4");
			
			WorkerRunnable[] workers = { w1, w2, w3, w4 };
			Thread[] threads = { t1, t2, t3, t4 };
			
			zipFile = new OurZipFile(this, file);
			Enumeration e = zipFile.entries();
			while (e.hasMoreElements()) {
				ZipEntry ze = (ZipEntry)e.nextElement();
				zipEntries.push(ze);
				if ((cancellable != null) && (cancellable.isCancelled())) {
					throw new UserCancelledException();
				}
			}
			if (monitor != null) {
				if (monitor.isDone()) throw new UserCancelledException("The user appears to have cancelled this operation before it began.");
				monitor.setIndeterminate(estimatedSize < 0);
				if (estimatedSize > 0) {
					monitor.setMaximum(zipEntries.size());
					monitor.setProgress(0);
				}
			}
			for (int i = 0; i < threads.length; i++) {
				threads[i].start();
			}
			
			while (reading) {
				if ((monitor != null) && monitor.isDone()) { reading = false; throw new UserCancelledException("The user appears to have cancelled this operation before it began."); }
				reading = !zipEntries.empty();
				if (reading) {
					for (int i = 0; i < workers.length; i++) {
						WorkerRunnable w = workers[i];
						// At most one entry goes out per tick; with all four workers busy it stays
						// on the stack for the next tick.
						if (w.entry == null) {
							w.setEntry((ZipEntry)zipEntries.pop());
							break;
						}
					}
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
						Thread.yield();
					}
				}
			}
			boolean threadalive = true;
			int ctr = 0;
			while (threadalive) {
				boolean anyAlive = false;
				for (int i = 0; i < threads.length; i++) {
					if (threads[i].isAlive()) anyAlive = true;
				}
				threadalive = anyAlive;
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					Thread.yield();
				}
			}
			if (monitor != null)
				monitor.setProgress(monitor.getMaximum());
		} finally {
			// Closed also after a cancel or failure, which puts the first byte back.
			if (zipFile != null)
				zipFile.close();
			if (resolveAgainst != null)
				resolveFiles(resolveAgainst);
		}
    }
    
    /**
     * Nothing is opened until read; this constructor does not itself reject directories, but read
     * does.
     */
    public XMLZipReader(File file, FeedbackMonitor monitor, String[] ignorableEntries, boolean resolveFiles, Cancellable cancellable) throws IOException {
        this.file = file;
        estimatedSize = file.length();
        this.monitor = monitor;
        this.ignorableEntries = ignorableEntries;
        this.cancellable = cancellable;
        this.inputStream = null;
		if (resolveFiles)
			resolveAgainst = file;
    }
    
    /**
     * The stream is closed when read_inputstream finishes; stream sources never resolve files.
     */
    public XMLZipReader(InputStream in, long estimatedSize, FeedbackMonitor monitor, String[] ignorableEntries, Cancellable cancellable) throws IOException {
        this.estimatedSize = estimatedSize;
        this.inputStream = in;
        this.monitor = monitor;
        this.ignorableEntries = ignorableEntries;
        this.cancellable = cancellable;
		file = null;
		resolveAgainst = null;
    }
    
    public XMLZipReader(File file, FeedbackMonitor monitor, boolean startasindeterminate, String[] ignorableEntries, boolean resolveFiles, Cancellable cancellable) throws IOException {
        this(checkFile(file), monitor, ignorableEntries, resolveFiles, cancellable);
        if (monitor != null)
            monitor.setIndeterminate(startasindeterminate);
    }
	
	protected void resolveFiles(File f) {
		if (mainTag == null) {
			return;
		}
		String[] s = mainTag.resolveFiles(f);
		if (s.length > 0) {
			System.err.println("Warning: the following files could not be resolved:");
			for (int i = 0; i < s.length; i++) {
				System.err.println("\t\"" + s[i] + "\"");
			}
		}
	}
    
    /**
     * The URL's stream is opened here, so a connection failure surfaces at construction rather
     * than in read.
     */
    public XMLZipReader(URL zipfile, long estimatedSize, FeedbackMonitor monitor, String[] ignorableEntries, Cancellable cancellable) throws Exception {
        this(zipfile.openStream(), estimatedSize, monitor, ignorableEntries, cancellable);
    }

    /**
     * Walks the tree depth first, removing each resource tag whose value equals a non-null ignore
     * name plus the tag just before it if that is named key; resource tags are never descended
     * into. With children [key, resource "a.png", note] and ignore {"a.png"}, i=1 hits, removes it
     * and the key at 0, ends at -1, and the loop then reaches note at index 0.
     */
    public static void cleanTag(XMLTag t, String[] ignore) {
        if (ignore == null)
            return;
        for (int i = 0; i < t.getTagCount(); i++) {
            XMLTag t2 = t.getTag(i);
            if (t2.getName().equals("resource")) {
                boolean hit = false;
                for (int j = 0; j < ignore.length; j++)
                    if ((ignore[j] != null) && t2.getValue().equals(ignore[j]))
                        hit = true;
                if (hit) {
                    // i steps back with each removal, so the tag that shifts into its slot is
                    // looked at next.
                    t.removeTag(i--);
                    if (i >= 0 && t.getTag(i).getName().equals("key"))
                        t.removeTag(i--);
                }
            } else
                cleanTag(t2, ignore);
        }
    }
}
