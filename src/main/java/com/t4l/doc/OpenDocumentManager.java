package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;
import com.t4l.window.WindowManager;

import java.awt.Desktop;
import java.awt.Frame;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

/**
 * Opens the documents that the operating system (e.g. a double-click in the file browser) or
 * another launch of the program (JVMConsolidator) hands over. A document that is already open is
 * brought forward by its window; the others go to the application class's (File[]) constructor.
 * Nothing is opened while the registrar keeps the program locked down.
 */
public class OpenDocumentManager {
	static Registrar registrar;
	static Class appClass;
	/** Files handed over before the application registered. */
	static final Vector pending = new Vector();

	/** Registers appClass, whose (File[]) constructor opens new documents, and opens the files already waiting. */
	public static void addDocumentOpener(Registrar r, Class c) {
		File[] waiting;
		// The pending files are taken and cleared under the lock, so files arriving later are
		// opened directly instead of being queued forever.
		synchronized (OpenDocumentManager.class) {
			registrar = r;
			appClass = c;
			waiting = (File[]) pending.toArray(new File[pending.size()]);
			pending.clear();
		}
		try {
			// The handler is only installed where the platform supports it; a failure is logged
			// and does not stop the registration.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE))
				Desktop.getDesktop().setOpenFileHandler(new OpenFilesHandler() {
					public void openFiles(OpenFilesEvent e) {
						openDocuments(e.getFiles().toArray(new File[0]));
					}
				});
		} catch (RuntimeException e) {
			ErrorManager.println(e);
		}
		if (waiting.length > 0) openDocuments(waiting);
	}

	static void openDocuments(File[] files) {
		synchronized (OpenDocumentManager.class) {
			// Before registration, files are queued; they are opened by addDocumentOpener.
			if (appClass == null) {
				for (int i = 0; i < files.length; i++) pending.add(files[i]);
				return;
			}
		}
		// While locked down, files are dropped, not queued.
		if (registrar != null && registrar.isLockedDown()) return;
		Vector fresh = new Vector();
		Frame front = null;
		files: for (int i = 0; i < files.length; i++) {
			File f = files[i];
			// Clutter names, folders and missing files are skipped.
			for (int j = 0; j < DocumentOpener.ignorableNames.length; j++)
				if (DocumentOpener.ignorableNames[j].equalsIgnoreCase(f.getName())) continue files;
			if (!f.isFile()) continue;
			// A document that is already open goes to the window that shows it. The last such
			// window is brought forward, but only when nothing new is opened.
			DocumentOpener opener = getOpener(WindowManager.getDocumentEditor(f));
			if (opener != null) {
				opener.openDocument(f);
				front = (Frame) opener;
			} else fresh.add(f);
		}
		if (fresh.isEmpty()) {
			// the window of a document handed over comes forward, else the foremost window
			if (front == null) front = WindowManager.getForemost();
			if (front != null) front.toFront();
			return;
		}
		try {
			// All new files go to one new instance of appClass, which needs a public (File[])
			// constructor.
			appClass.getConstructor(new Class[] { File[].class })
					.newInstance(new Object[] { fresh.toArray(new File[fresh.size()]) });
		} catch (InvocationTargetException e) {
			// The constructor's own exception is reported, not the wrapper.
			ErrorManager.catchError(e.getCause());
		} catch (Exception e) {
			ErrorManager.catchError(e);
		}
	}

	/** The window showing d, if it can open documents. */
	private static DocumentOpener getOpener(DocumentEditor d) {
		Frame[] f = Frame.getFrames();
		// A null document ends the loop at once, giving null. Only frames that are both a
		// DocumentOpener and a HasDocumentManager count.
		for (int i = 0; d != null && i < f.length; i++)
			if (f[i] instanceof DocumentOpener && f[i] instanceof HasDocumentManager
					&& ((HasDocumentManager) f[i]).getDocumentManager().containsDocumentEditor(d))
				return (DocumentOpener) f[i];
		return null;
	}
}
