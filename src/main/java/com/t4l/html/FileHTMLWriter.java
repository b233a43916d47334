package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.html.resources.Messages;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * An HTML Writer that writes the output to individual files in the file system.
 * 
 */
public class FileHTMLWriter extends AbstractHTMLWriter
{
	File rootPath;
	JFrame frame;
	Vector writtenFiles;
	Vector previousFiles;
	String filemap = "media/site_files.map";
	/**
	 * Read once when the class loads, so the locale in effect at that time is used.
	 */
	public static String DIALOG_TITLE = Messages.getString("HTMLWriter.DialogTitle"); //$NON-NLS-1$
	public static String DEFAULT_NAME = Messages.getString("HTMLWriter.DefaultPublishName"); //$NON-NLS-1$

	/**
	 * Creates a new HTML Publisher that will save to the file system with a file chooser.
	 */
	public FileHTMLWriter(JFrame frame) {
		this(frame, null);
	}		
	/**
	 * Creates a new HTML Publisher that will save to the specified file system.
	 */
	public FileHTMLWriter(JFrame frame, File rootPath) {
		this.frame = frame;
		// get the location to which to save this site
		if (rootPath == null) {
			// A cancelled folder chooser aborts construction with UserCancelledException.
			File destination = MiscIO.saveFolderDialog(null, frame, DIALOG_TITLE, DEFAULT_NAME);
			if (destination == null)
				throw new UserCancelledException();
			this.rootPath = destination;
		}
		else {
			this.rootPath = rootPath;
		}
		// File.delete only removes an empty directory or a plain file, so a populated site folder
		// survives and its old map can still be read.
		this.rootPath.delete();
		writtenFiles = new Vector();
		previousFiles = new Vector();
	}
	public boolean isWriting() {
		if (rootPath != null)
			return true;
		return false;
	}
	private void readOldFiles() {
		try {
			File f = new File(rootPath, filemap);
			BufferedReader in = new BufferedReader(new FileReader(f));
			String line;
			while ((line = in.readLine()) != null) {
				previousFiles.add(line);
			}
			in.close();
		}
		catch (IOException e) {};

	}
	/**
	 * Writes out the site to the file system.
	 * @param exportedObjects an array pages that contains objects that create the content.
	 * @param feedbackMonitor a FeedbackMonitor that increments indicate progress for exporting the site.
	 * @throws IOException if there is a problem writing to the root directory.
	 */
	public void write(HTMLExporter[] exportedObjects, FeedbackMonitor feedbackMonitor) throws Exception			
	{
		this.feedbackMonitor = feedbackMonitor;
		// mkdirs returns false when the folder already exists, so this message also appears on
		// every republish.
		boolean success = rootPath.mkdirs();
		if (!success) {
			System.err.println("Failed creating directory: " + rootPath);
		}
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(Messages.getString("HTMLWriter.Step1")); //$NON-NLS-1$
		}
		readOldFiles();
		// write the HTML content
		for (int index = 0; index < exportedObjects.length; index++) {
			if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone())
					throw new UserCancelledException();
				feedbackMonitor.setProgress(index);
			}
			// figure out the filename
			String filename;
			if (index == 0)
				filename = "index.html"; //$NON-NLS-1$
			else
				filename = "page" + (index + 1) + ".html"; //$NON-NLS-1$ //$NON-NLS-2$
			File currentHTMLPage = new File(rootPath, filename);
			// delete existing file
			currentHTMLPage.delete();
			// try to open an output file
			try {
				currentHTMLPage.createNewFile();
			}
			catch (IOException e) {
				System.err.println("The following error occurred when I tried to create the file \"" + currentHTMLPage.getAbsolutePath() + "\":");
				throw e;
			}
			// Append mode is harmless here because the file was just emptied.
			FileOutputStream fileOut = new FileOutputStream(currentHTMLPage, true);
			// Maintain order in HTML file
			StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);
			exportedObjects[index].exportHTML(html, "", rm, style, null); //$NON-NLS-1$
			// write out the page
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));
			writePage(writer, html, htmlString, exportedObjects[index], rm);
			writer.close();
			fileOut.close();
			// add the name to the array of names of files that have been written
			// out so that we can figure out later what to delete.
			String rname = currentHTMLPage.getName();
			writtenFiles.add(rname);
			if (previousFiles.contains(rname))
				previousFiles.remove(rname);
		}
		
		// write out the resources to individual files
		flushResources();
		
		// write out the list of files
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setNote(Messages.getString("HTMLWriter.Step3"));
				feedbackMonitor.setIndeterminate(true);
		}
		File resourceFile = new File(rootPath, filemap);
		resourceFile.createNewFile();
		FileOutputStream fos = new FileOutputStream(resourceFile);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));
		for (int i = 0; i < writtenFiles.size(); i++) {
			out.write((String) writtenFiles.get(i));
			out.newLine();
		}
		out.close();
		fos.close();
		
		// delete any stale files that are left over from previous publishes
		for (int i = 0; i < previousFiles.size(); i++) {
			// Map entries are relative to the root; entries that resolve outside it, such as ones
			// containing "..", are never deleted.
			File f = new File(rootPath, (String)previousFiles.get(i));
			if (isInsideRoot(f))
				f.delete();
		}

	}
	/**
	 * Adding the separator stops a sibling like "site2" from matching root "site" by prefix.
	 */
	private boolean isInsideRoot(File f) {
		try {
			String root = rootPath.getCanonicalPath();
			if (!root.endsWith(File.separator))
				root = root + File.separator;
			return f.getCanonicalPath().startsWith(root);
		}
		catch (IOException e) {
			// Paths that cannot be resolved count as outside, so they are kept.
			return false;
		}
	}
	public void flushResources() throws IOException 
	{
		// make the media directory
		boolean success = new File(rootPath, "media").mkdirs(); //$NON-NLS-1$
		if (!success) {
			System.err.println("Failed creating media directory: " + rootPath);
		}

		// create all resources
		Hashtable resourceTable = rm.getResourceTable();
		// print the resource files
		int c = 0;
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(resourceTable.size());
			feedbackMonitor.setProgress(0);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(Messages.getString("HTMLWriter.Step2")); //$NON-NLS-1$
		}
		Enumeration e = resourceTable.keys();
		while (e.hasMoreElements()) {
			Object key = e.nextElement();
			Object value = resourceTable.get(key);
			// just in case
			if (value != placeHolder) {
				if (feedbackMonitor != null) {
					if (feedbackMonitor.isDone())
						throw new UserCancelledException();
					feedbackMonitor.setProgress(c ++ );
				}
				File resourceFile = null;
				FileOutputStream out = null;
				try {
					ResourceWriter writer = (ResourceWriter) value;
					// Keys already carry the "media/" prefix from the resource manager, so this
					// resolves inside the media folder.
					resourceFile = new File(rootPath, key.toString());
					resourceFile.createNewFile();
					out = new FileOutputStream(resourceFile);
					writer.outputResource(out);
					// Rebuilt from the bare file name with "media/" so it matches the form stored
					// in the map by earlier runs.
					String rname = "media/" + resourceFile.getName(); //$NON-NLS-1$
					writtenFiles.add(rname);
					if (previousFiles.contains(rname))
						previousFiles.remove(rname);
				}
				catch (Exception ex) {
					addNonFatalError(Messages.getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage()); //$NON-NLS-1$
				}
				finally {
					// Closed even on failure so the empty-file check below can delete the partial
					// file.
					if (out != null)
						out.close();
				}
				// an empty resource file means nothing was written to it,
				// so we can just go ahead and delete it
				if (resourceFile != null && resourceFile.length() == 0) {
					resourceFile.delete();
				}
			}
		}
	}
}

// end of FileHTMLWriter.java
