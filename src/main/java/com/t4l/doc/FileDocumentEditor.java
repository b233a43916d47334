package com.t4l.doc;

import com.t4l.UserCancelledException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.resources.Messages;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLZipWriter;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A document kept in a file. While open, the file is locked so other programs do not change it
 * under the user. save() writes the document zip through XMLZipWriter; revertFile() reloads it.
 */
public abstract class FileDocumentEditor extends DocumentEditor {
	final String suffix;
	File savedFile, lastSavedFile;
	FileLock lock;

	/** suffix: the file suffix given to new files, e.g. "fra". */
	public FileDocumentEditor(JFrame rootFrame, String name, String suffix) {
		super(rootFrame, name);
		this.suffix = suffix;
	}

	/** The object written as the document's main.xml (usually the document's root node). */
	protected abstract XMLSerializable getDocument();

	/** The file this document is saved in, or null when it has none yet. */
	public File getSavedFile() { return savedFile; }
	public void setSavedFile(File f) { savedFile = f; }
	/** The previous file, offered by the save dialog when there is no saved file (Save As). */
	public void setLastSavedFile(File f) { lastSavedFile = f; }

	/**
	 * Locks f (releasing any earlier lock) or, with b false, releases the lock. A file that
	 * cannot be locked (read-only, held by another program) is left unlocked.
	 */
	public synchronized void setFileLocking(File f, boolean b) {
		// The old lock is dropped even if releasing or closing fails, so a later call never
		// retries it.
		if (lock != null) {
			try {
				if (lock.isValid()) lock.release();
				lock.channel().close();
			} catch (Exception e) {
				ErrorManager.println(e);
			}
			lock = null;
		}
		// Read-only files are skipped, because opening them "rw" would fail.
		if (b && f != null && f.canWrite()) {
			try {
				FileChannel ch = new RandomAccessFile(f, "rw").getChannel();
				lock = ch.tryLock();
				// tryLock returns null when another program holds the lock. The channel is closed
				// then, so the file is not left open.
				if (lock == null) ch.close();
			} catch (Exception e) {
				lock = null;
			}
		}
	}

	/**
	 * Writes the document to its saved file; without one the user is asked for a file first.
	 * Returns false when writing failed (the error is reported). On failure or cancel the last
	 * saved file stays (or becomes again) the saved file; a cancel throws UserCancelledException.
	 */
	public boolean save() throws Exception {
		JFrame frame = getRootFrame();
		FeedbackMonitor pm = null;
		// savedFile is not changed here; it only changes below, after a successful write.
		File f = savedFile;
		try {
			// Save As offers the last saved file, or the document name when there is none.
			if (f == null)
				f = MiscIO.saveFileDialog(lastSavedFile, frame, lastSavedFile == null ? getName() : null, suffix);
			if (f == null) throw new UserCancelledException();
			// Saving to another file drops the lock on the old one. Saving to the same file keeps
			// it, and the held lock is passed to the writer.
			if (!f.equals(savedFile)) setFileLocking(null, false);
			XMLZipWriter w = new XMLZipWriter(f, getDocument(), true, lock);
			// The progress monitor is only shown when saving off the event thread. A save on the
			// event thread runs without one.
			if (frame instanceof ApplicationFrame && !SwingUtilities.isEventDispatchThread()) {
				pm = ((ApplicationFrame) frame).showFeedbackMonitor(f.getName(),
						Messages.getString("FileDocumentEditor.SavingTitle")); //$NON-NLS-1$
				w.setFeedbackMonitor(pm);
			}
			w.run();
			// Cancelling through the monitor counts as a cancel, not as a failure.
			if (pm != null && pm.isCancelled()) throw new UserCancelledException();
		} catch (Exception e) {
			// After a Save As that did not finish, the last saved file becomes the saved file
			// again and is locked again.
			if (savedFile == null) savedFile = lastSavedFile;
			setFileLocking(savedFile, true);
			// A cancel is passed on without an error report. Any other error is reported and gives
			// false.
			if (e instanceof UserCancelledException) throw e;
			ErrorManager.catchError(e);
			return false;
		} finally {
			// Runs on every path, including the rethrown cancel.
			if (pm != null) pm.finish();
		}
		// The new file becomes the saved one and is locked, and the dirty flag is cleared, only
		// after the write succeeded.
		savedFile = lastSavedFile = f;
		setFileLocking(f, true);
		setDirty(false);
		if (frame instanceof ApplicationFrame) {
			ApplicationFrame af = (ApplicationFrame) frame;
			if (af.isFileAddedToRecentDocuments(getDocument(), f))
				RecentDocumentMenu.documentOpened(f, System.currentTimeMillis());
			af.updateFrameTitle();
		}
		return true;
	}

	/**
	 * Throws away the changes by reloading the saved file in the document's window. The window's
	 * loadDocument(..., isReverting true, ...) replaces the content and clears the dirty flag.
	 */
	public void revertFile() throws Exception {
		File f = savedFile;
		if (f == null) throw new IllegalStateException("The document has no saved file.");
		// This editor's lock on f is dropped before the window loads the file again.
		setFileLocking(f, false);
		((ApplicationFrame) getRootFrame()).load(f, true);
	}
}
