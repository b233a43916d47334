package com.t4l.html;

import com.t4l.UserCancelledException;
import com.t4l.html.resources.Messages;
import com.t4l.io.FileManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.ftp.FTP;
import com.t4l.io.ftp.FTPFileDialog;
import com.t4l.io.ftp.FTPOutputStream;
import com.t4l.swing.FeedbackMonitor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * An HTML Writer that writes the output to an FTPOutputStream.
 * 
 *
 * @see		HTMLExporter
 */
public class FTPHTMLWriter extends AbstractHTMLWriter
{
	/**
	 * Null when the connection dialog returned no result; isWriting and write both treat null as
	 * "nothing to publish".
	 */
	FTP ftp;
	FTPOutputStream ftpOutput;
	JFrame frame;
	Vector writtenFiles;
	Vector previousFiles;
	/**
	 * Remote list of every file written by the last publish, one name per line; compared against
	 * this run to find stale files.
	 */
	String filemap = "media/site_files.map";
	/**
	 * Creates a new HTML Publisher that will publish to a remote host using FTP.
	 */
	public FTPHTMLWriter(JFrame frame) {
		this.frame = frame;
		FTPFileDialog dialog = new FTPFileDialog(frame);
		dialog.setVisible(true);
		ftp = dialog.getResult();
		writtenFiles = new Vector();
		previousFiles = new Vector();
	}
	/**
	 * Fills previousFiles from the remote map. Any failure, including a first publish with no map
	 * yet, leaves the list empty so nothing is deleted.
	 */
	private void readOldFiles() {
		try {
			File f = FileManager.createTempFile();
			ftp.get(f.getAbsolutePath(), filemap);
			BufferedReader in = new BufferedReader(new FileReader(f));
			String line;
			while ((line = in.readLine()) != null) {
				previousFiles.add(line);
			}
			in.close();
		}
		catch (Exception e) {};
	}
	public boolean isWriting() {
		if (ftp != null)
			return true;
		return false;
	}

	/**
	 * Publishes the site to an FTP server.
	 * @param exportedObjects an array pages that contains objects that create the content.
	 * @param feedbackMonitor a FeedbackMonitor that increments indicate progress for exporting the site.
	 */
	public void write(HTMLExporter[] exportedObjects, 
		FeedbackMonitor feedbackMonitor) throws Exception			
	{
		// A cancelled connection dialog leaves ftp null, so publishing silently does nothing.
		if (ftp == null)
			return;
		System.out.println(ftp.toString());	
		this.feedbackMonitor = feedbackMonitor;
		// write the content to HTML files
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setNote(Messages.getString("HTMLWriter.Step1"));
		}
		// Must run before any upload, because the map is overwritten at the end of this method.
		readOldFiles();
		ftpOutput = new FTPOutputStream(ftp);
		ftp.setType(FTP.BINARY);
		for (int index = 0; index < exportedObjects.length; index++) {
			if (feedbackMonitor != null) {
				if (feedbackMonitor.isDone())
					throw new UserCancelledException();
				feedbackMonitor.setProgress(index);
			}
			// figure out the filename
			String filename;
			// The first page becomes index.html; page N+1 for later ones, so exportedObjects[2] is
			// written as page3.html.
			if (index == 0)
				filename = "index.html"; //$NON-NLS-1$
			else
				filename = "page" + (index + 1) + ".html";  //$NON-NLS-1$ //$NON-NLS-2$
			ftpOutput.setFilename(filename);
			// Maintain order in HTML file
			StringWriter htmlString = new StringWriter();
			BufferedWriter html = new BufferedWriter(htmlString);
			// The page body is rendered into memory first so writePage can place it after content
			// the exporter registers while rendering.
			exportedObjects[index].exportHTML(html, "", rm, style, null); //$NON-NLS-1$
			// write out the page
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ftpOutput));
			writePage(writer, html, htmlString, exportedObjects[index], rm);
			writer.close();
			// add the name to the array of names of files that have been written
			// out so that we can figure out later what to delete.
			writtenFiles.add(filename);
			// A name rewritten in this run is no longer stale and must not be deleted below.
			if (previousFiles.contains(filename))
				previousFiles.remove(filename);
		}
		// write out the resources to individual files
		flushResources();
		
		// write out the list of files
		if (feedbackMonitor != null) {
			feedbackMonitor.setMaximum(exportedObjects.length);
			feedbackMonitor.setNote(Messages.getString("HTMLWriter.Step3"));
				feedbackMonitor.setIndeterminate(true);
		}
		// Written only after pages and resources so the map lists exactly what this publish
		// uploaded.
		ftpOutput.setFilename(filemap);
		ftp.setType(FTP.BINARY);
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(ftpOutput));
		for (int i = 0; i < writtenFiles.size(); i++) {
			out.write((String) writtenFiles.get(i));
			out.newLine();
		}
		out.close();
		
		// delete any stale files that are left over from previous publishes
		for (int i = 0; i < previousFiles.size(); i++) {
			String previousFile = (String)previousFiles.get(i);
			// Blank lines in the old map are skipped so an empty name is never sent to delete.
			if (previousFile.length() > 0) {
				try {
					// A failed delete is ignored so one missing remote file cannot abort the
					// publish.
					ftp.delete((String)previousFiles.get(i));
				}
				catch (Exception e) {}
			}
		}
		ftp.quit();
	}
	public void flushResources() throws Exception
	{
		// make the media directory
		try {
			// The directory usually exists after the first publish, so a failure here is ignored.
			ftp.mkdir(null, "media");
		}
		catch (Exception e) {};
		
		// create all resource files
		Hashtable resourceTable = rm.getResourceTable();
		// print the resource files
		int c = 0;
		if (feedbackMonitor != null) {
			feedbackMonitor.setIndeterminate(false);
			feedbackMonitor.setMaximum(resourceTable.size());
			feedbackMonitor.setProgress(0);
			feedbackMonitor.setNote(Messages.getString("HTMLWriter.Step2"));
		}
		ftp.setType(FTP.BINARY);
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
					String msg = Messages.getString("HTMLWriter.Step2a");
					msg = msg + " - " + key.toString();
					feedbackMonitor.setNote(msg);
				}
				try {
					ResourceWriter writer = (ResourceWriter) value;
					ftpOutput.setFilename(key.toString());
					writer.outputResource(ftpOutput);
					ftpOutput.close();
					String rname = key.toString();
					writtenFiles.add(rname);
					if (previousFiles.contains(rname))
						previousFiles.remove(rname);
				}
				catch (Exception ex) {
					addNonFatalError(Messages.getString("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage()); //$NON-NLS-1$
				}
			}
		}
	}

}
